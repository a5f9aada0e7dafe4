/*
 * Serves the ticker API and its web pages from one in-memory state that each start seeds again.
 * handle sends paths under /api/vz/ and /api/de/ to api and every other path to web, both while
 * holding this instance's lock, so requests on the pool's threads change users, places and
 * check-ins one at a time. api authorizes the request, maps it to a route and returns content that
 * handle wraps, or throws Failure, which handle turns into the errors body with its status; a null
 * result becomes a 204 with no body.
 */
package stubs.ticker;

import static java.nio.charset.StandardCharsets.UTF_8;
import static stubs.Http.encode;
import static stubs.Http.escape;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.GeneralSecurityException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import stubs.Http;

/**
 * Stand-in for the friend ticker's servers, api.friendticker.com and friendticker.com (plain http,
 * port 80): the REST API that the app's {@code net.obveno.android.places.PlacesClient} calls, and
 * the small HTML pages its web views load (the terms of the ticker card, a user's items, an item,
 * the result of a check-in). It keeps users, places with position and category, the items (offers)
 * of places and the check-ins in memory, seeded at every start from {@code stubs/data/ticker.json}.
 * <p>
 * Every API request is checked the way PlacesClient signs it: consumer key and HMAC-SHA1 signature
 * in the {@code Authorization: OAuth ...} header, over the method, the URL and the query's
 * parameters, with the key "consumer secret&amp;" (no token). The user of a request is the app's
 * user id, AES/CBC with a zero IV under the key both sides share (the app's ticker_aes_key),
 * Base64; a user is created at first contact. Answers are {@code {"content":{...}}}, or
 * {@code {"errors":[{"title","message"}]}} with a 4xx status.
 */
public final class TickerServer {
	static final String CONSUMER_KEY = "vz-android-ticker";
	static final String CONSUMER_SECRET = "ticker-stand-in-secret";
	static final String AES_KEY = "stand-in-aes-key";
	static final String API = "http://api.friendticker.com", SITE = "http://friendticker.com";
	/** Places and featured items farther than this from the asked position are left out. */
	static final double RADIUS_METERS = 25000;
	static final Set<String> PLATFORMS = Set.of("obveno", "meinvz", "schuelervz");

	public record Place(String id, String title, String category, String street, String housenumber, String postcode,
			String city, double latitude, double longitude) {
	}

	public record Item(String id, String place, String title, String benefit, String image, boolean featured,
			String createdAt) {
	}

	/** A user of the ticker: vzId is the network's user id; card the registered ticker card (null: a guest). */
	public record User(String id, String vzId, boolean termsAccepted, JSONObject card) {
		public boolean guest() {
			return card == null;
		}
	}

	public record Checkin(String id, String user, String place, String message, String time) {
	}

	/** An error answer. */
	static final class Failure extends RuntimeException {
		final int status;
		final String title;

		Failure(int status, String title, String message) {
			super(message);
			this.status = status;
			this.title = title;
		}
	}

	private final HttpServer http;
	private final ExecutorService pool = Executors.newCachedThreadPool();
	private final Map<String, String> categories = new LinkedHashMap<>();
	private final Map<String, Place> places = new LinkedHashMap<>();
	private final List<Item> items = new ArrayList<>();
	private final Map<String, User> users = new LinkedHashMap<>();
	private final List<Checkin> checkins = new ArrayList<>();
	private final JSONObject eula;
	private final String terms;

	/** Starts the stand-in with fresh data on 127.0.0.1 and the given port (0: a free one). */
	public static TickerServer start(int port) throws IOException {
		return new TickerServer(port);
	}

	private TickerServer(int port) throws IOException {
		JSONObject data = Http.data("ticker.json");
		for (Object o : data.getJSONArray("categories")) {
			categories.put(((JSONObject) o).getString("id"), ((JSONObject) o).getString("title"));
		}
		for (Object o : data.getJSONArray("places")) {
			JSONObject p = (JSONObject) o;
			places.put(p.getString("id"), new Place(p.getString("id"), p.getString("title"), p.getString("category"),
					p.getString("street"), p.getString("housenumber"), p.getString("postcode"), p.getString("city"),
					p.getDouble("latitude"), p.getDouble("longitude")));
		}
		for (Object o : data.getJSONArray("items")) {
			JSONObject i = (JSONObject) o;
			items.add(new Item(i.getString("id"), i.getString("place"), i.getString("title"), i.getString("benefit"),
					i.getString("image"), i.getBoolean("featured"), i.getString("created_at")));
		}
		for (Object o : data.getJSONArray("users")) {
			JSONObject u = (JSONObject) o;
			users.put(u.getString("vz"), new User(u.getString("id"), u.getString("vz"), u.getBoolean("terms_accepted"),
					u.optJSONObject("card")));
		}
		for (Object o : data.getJSONArray("checkins")) {
			JSONObject c = (JSONObject) o;
			checkins.add(new Checkin(String.valueOf(checkins.size() + 1), c.getString("user"), c.getString("place"),
					c.optString("message", null), c.getString("time")));
		}
		eula = data.getJSONObject("eula");
		terms = data.getString("terms");
		http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		http.createContext("/", this::handle);
		http.setExecutor(pool);
		http.start();
	}

	public void stop() {
		http.stop(0);
		pool.shutdownNow();
	}

	public int port() {
		return http.getAddress().getPort();
	}

	/** The places, as seeded and added so far. */
	public synchronized List<Place> places() {
		return new ArrayList<>(places.values());
	}

	/** The check-ins, oldest first. */
	public synchronized List<Checkin> checkins() {
		return new ArrayList<>(checkins);
	}

	/** The ticker's user of this network user id, or null before its first contact. */
	public synchronized User user(String vzId) {
		return users.get(vzId);
	}

	private void handle(HttpExchange exchange) throws IOException {
		try (exchange) {
			String path = exchange.getRequestURI().getRawPath();
			Map<String, String> query = new HashMap<>();
			Http.form(exchange.getRequestURI().getRawQuery(), query);
			byte[] body = exchange.getRequestBody().readAllBytes();
			if (!path.startsWith("/api/vz/") && !path.startsWith("/api/de/")) {
				synchronized (this) {
					web(exchange, path, query);
				}
				return;
			}
			int status = 200;
			JSONObject answer;
			try {
				synchronized (this) {
					JSONObject content = api(exchange, path, query, body);
					answer = content == null ? null : new JSONObject().put("content", content);
				}
			} catch (Failure f) {
				status = f.status;
				answer = errors(f.title, f.getMessage());
			} catch (JSONException | IllegalArgumentException e) {
				status = 400;
				answer = errors("Ungültige Anfrage", String.valueOf(e.getMessage()));
			}
			Http.send(exchange, answer == null ? 204 : status, "application/json; charset=utf-8",
					answer == null ? null : answer.toString().getBytes(UTF_8));
		}
	}

	private static JSONObject errors(String title, String message) {
		return new JSONObject().put("errors", new JSONArray().put(new JSONObject().put("title", title).put("message", message)));
	}

	/** One API request; null answers 204 (no such user). */
	private JSONObject api(HttpExchange exchange, String path, Map<String, String> q, byte[] body) {
		String method = exchange.getRequestMethod();
		String[] segments = path.substring(1).split("/");
		String route = method + " " + path.replaceFirst("^/api/vz/(users|locations)/[^/]+", "/api/vz/$1/*");
		// The terms are signed as GET and sent as POST; a new place is signed without its user_id.
		authorize(exchange, path.equals("/api/de/eulas/vz") ? "GET" : method, q, route.equals("POST /api/vz/locations"));
		switch (route) {
		case "GET /api/vz/users/*": {
			User user = users.get(vzId(URLDecoder.decode(segments[3], UTF_8)));
			return user == null ? null : new JSONObject().put("user", user(user));
		}
		case "POST /api/vz/users":
			return new JSONObject().put("user", user(contact(q.get("id"))));
		case "PUT /api/vz/users/*": {
			User user = contact(URLDecoder.decode(segments[3], UTF_8));
			JSONObject card = new JSONObject(new String(body, UTF_8)).getJSONObject("user");
			if (card.optString("code").isEmpty()) {
				throw new Failure(422, "Ticker-Karte", "Der Autorisierungscode fehlt.");
			}
			if (!PLATFORMS.contains(card.optString("platform"))) {
				throw new Failure(422, "Ticker-Karte", "Unbekanntes Netzwerk: " + card.optString("platform"));
			}
			user = new User(user.id(), user.vzId(), user.termsAccepted(), card);
			users.put(user.vzId(), user);
			return new JSONObject().put("user", user(user));
		}
		case "GET /api/vz/locations": {
			User user = contact(q.get("user_id"));
			double latitude = number(q.get("latitude")), longitude = number(q.get("longitude"));
			String text = q.getOrDefault("query_text", "").toLowerCase(Locale.GERMAN);
			List<Place> found = places.values().stream()
					.filter(p -> distance(p, latitude, longitude) <= RADIUS_METERS && p.title().toLowerCase(Locale.GERMAN).contains(text))
					.sorted(Comparator.comparingDouble(p -> distance(p, latitude, longitude))).toList();
			JSONArray locations = new JSONArray();
			for (Place place : page(found, q)) {
				locations.put(location(place, user).put("distance_in_meters", Math.round(distance(place, latitude, longitude) * 10) / 10.0));
			}
			return new JSONObject().put("locations", locations);
		}
		case "POST /api/vz/locations": {
			User user = contact(q.get("user_id"));
			return new JSONObject().put("location", location(newPlace(new JSONObject(new String(body, UTF_8)).getJSONObject("location")), user));
		}
		case "GET /api/vz/locations/*/items": {
			contact(q.get("user_id"));
			Place place = place(URLDecoder.decode(segments[3], UTF_8));
			return items(page(items.stream().filter(i -> i.place().equals(place.id())).toList(), q));
		}
		case "GET /api/vz/items": {
			contact(q.get("user_id"));
			Stream<Item> found = items.stream().filter(i -> !"1".equals(q.get("featured")) || i.featured());
			if (!q.getOrDefault("latitude", "").isEmpty() && !q.getOrDefault("longitude", "").isEmpty()) {
				double latitude = number(q.get("latitude")), longitude = number(q.get("longitude"));
				found = found.filter(i -> distance(places.get(i.place()), latitude, longitude) <= RADIUS_METERS);
			}
			if ("created_at".equals(q.get("order"))) {
				found = found.sorted(Comparator.comparing(Item::createdAt).reversed());
			}
			return items(page(found.toList(), q));
		}
		case "POST /api/vz/checkins": {
			User user = contact(q.get("user_id"));
			Place place = place(q.get("location_id"));
			Checkin checkin = new Checkin(String.valueOf(checkins.size() + 1), user.id(), place.id(), q.get("message"), Instant.now().toString());
			checkins.add(checkin);
			return new JSONObject().put("checkin", new JSONObject().put("id", checkin.id()).put("location_id", place.id())
					.putOpt("message", checkin.message()).put("created_at", checkin.time())
					.put("views", new JSONObject().put("result", SITE + "/mobileclient/checkins/" + checkin.id() + "#checkins")));
		}
		case "GET /api/vz/categories": {
			JSONArray list = new JSONArray();
			page(new ArrayList<>(categories.entrySet()), q).forEach(c -> list.put(new JSONObject().put("id", c.getKey()).put("title", c.getValue())));
			return new JSONObject().put("categories", list);
		}
		case "GET /api/de/eulas/vz", "POST /api/de/eulas/vz":
			return new JSONObject(eula.toString());
		default:
			throw new Failure(404, "Unbekannte Anfrage", method + " " + path);
		}
	}

	/** The consumer key and the signature of the Authorization header, over the query (with oauthOnly its oauth_* parameters). */
	private static void authorize(HttpExchange exchange, String method, Map<String, String> query, boolean oauthOnly) {
		Map<String, String> header = new HashMap<>();
		String authorization = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
		if (authorization.startsWith("OAuth ")) {
			Http.form(authorization.substring(6).replace(',', '&'), header);
		}
		if (!CONSUMER_KEY.equals(header.get("oauth_consumer_key"))) {
			throw new Failure(401, "OAuth", "Unbekannter Client.");
		}
		Map<String, String> signed = new HashMap<>(query);
		if (oauthOnly) {
			signed.keySet().removeIf(name -> !name.startsWith("oauth_"));
		}
		String host = exchange.getRequestHeaders().getFirst("Host").toLowerCase(Locale.ROOT).replaceFirst(":80$", "");
		String base = Http.baseString(method, "http://" + host + exchange.getRequestURI().getRawPath(), signed, false);
		if (!Http.hmac(encode(CONSUMER_SECRET, false) + "&", base).equals(header.get("oauth_signature"))) {
			throw new Failure(401, "OAuth", "Ungültige Signatur.");
		}
	}

	/** The network's user id in the app's encrypted user id. */
	static String vzId(String encrypted) {
		try {
			// The JDK's PKCS5Padding is PKCS#7 padding for AES's 16-byte blocks.
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(AES_KEY.getBytes(UTF_8), "AES"), new IvParameterSpec(new byte[16]));
			return new String(cipher.doFinal(Base64.getMimeDecoder().decode(encrypted)), UTF_8);
		} catch (GeneralSecurityException | IllegalArgumentException | NullPointerException e) {
			throw new Failure(400, "Benutzer", "Ungültige Benutzerkennung.");
		}
	}

	/** The user of an encrypted user id, created at first contact. */
	private User contact(String encrypted) {
		String vzId = vzId(encrypted);
		return users.computeIfAbsent(vzId, v -> new User(String.valueOf(users.size() + 1), v, false, null));
	}

	private JSONObject user(User user) {
		boolean hasItems = checkins.stream().anyMatch(c -> c.user().equals(user.id()) && items.stream().anyMatch(i -> i.place().equals(c.place())));
		return new JSONObject().put("id", user.id()).put("guest", user.guest())
				.put("views", new JSONObject().put("items", hasItems ? SITE + "/mobileclient/items?user=" + user.id() + "#items/?" : ""));
	}

	private Place place(String id) {
		Place place = id == null ? null : places.get(id);
		if (place == null) {
			throw new Failure(404, "Ort", "Unbekannter Ort: " + id);
		}
		return place;
	}

	private Place newPlace(JSONObject location) {
		String title = location.optString("title").trim(), street = location.optString("street").trim();
		if (title.isEmpty()) {
			throw new Failure(422, "Neuer Ort", "Der Name des Ortes fehlt.");
		}
		if (street.isEmpty()) {
			throw new Failure(422, "Neuer Ort", "Die Straße fehlt.");
		}
		if (!categories.containsKey(location.optString("category_id"))) {
			throw new Failure(422, "Neuer Ort", "Unbekannte Kategorie: " + location.optString("category_id"));
		}
		double latitude, longitude;
		try {
			latitude = Double.parseDouble(location.optString("lat_deg"));
			longitude = Double.parseDouble(location.optString("lng_deg"));
		} catch (NumberFormatException e) {
			throw new Failure(422, "Neuer Ort", "Die Position des Ortes fehlt.");
		}
		String postcode = location.optString("postcode");
		String city = places.values().stream().filter(p -> p.postcode().equals(postcode)).map(Place::city).findFirst().orElse("");
		String id = String.valueOf(places.keySet().stream().mapToInt(Integer::parseInt).max().orElse(0) + 1);
		Place place = new Place(id, title, location.optString("category_id"), street, location.optString("housenumber"), postcode, city, latitude, longitude);
		places.put(id, place);
		return place;
	}

	private JSONObject location(Place place, User user) {
		JSONObject location = new JSONObject().put("id", place.id()).put("title", place.title()).put("category", categories.get(place.category()))
				.put("address", new JSONObject().put("street", place.street()).put("housenumber", place.housenumber())
						.put("postcode", place.postcode()).put("city", place.city())
						.put("latitude", place.latitude()).put("longitude", place.longitude()))
				.put("views", new JSONObject().put("register", SITE + "/mobileclient/show_agb/?user=" + user.id()));
		JSONObject offers = items(items.stream().filter(i -> i.place().equals(place.id())).toList());
		if (offers.getJSONArray("items").length() > 0) {
			location.put("items", offers.getJSONArray("items"));
		}
		return location;
	}

	private static JSONObject items(List<Item> list) {
		JSONArray items = new JSONArray();
		for (Item item : list) {
			items.put(new JSONObject().put("id", item.id()).put("location_id", item.place()).put("title", item.title())
					.put("benefit", item.benefit()).put("pic", API + "/img/" + item.image() + ".png")
					.put("views", new JSONObject().put("details", SITE + "/mobileclient/items/" + item.id() + "#items/")));
		}
		return new JSONObject().put("items", items);
	}

	/** The part of a list that the query's offset and limit (default 0 and 10) ask for. */
	private static <T> List<T> page(List<T> list, Map<String, String> q) {
		int offset = Math.min(Integer.parseInt(q.getOrDefault("offset", "0")), list.size());
		return list.subList(offset, Math.min(list.size(), offset + Integer.parseInt(q.getOrDefault("limit", "10"))));
	}

	private static double distance(Place place, double latitude, double longitude) {
		return Http.meters(latitude, longitude, place.latitude(), place.longitude());
	}

	private static double number(String value) {
		if (value == null) {
			throw new Failure(400, "Position", "Die Position fehlt.");
		}
		return Double.parseDouble(value);
	}

	/** The web views' pages and pictures. */
	private void web(HttpExchange exchange, String path, Map<String, String> q) throws IOException {
		User user = users.values().stream().filter(u -> u.id().equals(q.get("user"))).findFirst().orElse(null);
		String[] segments = path.substring(1).split("/");
		String page = null;
		if (path.equals("/mobileclient/images/high/loader2.gif")
				|| path.equals("/api/v4/users/accept_terms") && user != null) {
			if (path.startsWith("/api/v4/")) {
				users.put(user.vzId(), new User(user.id(), user.vzId(), true, user.card()));
			}
			Http.send(exchange, 200, "image/gif", Http.image("9e9e9e", 32, 32, "gif"));
			return;
		} else if (path.matches("/img/[0-9a-f]{6}\\.png")) {
			Http.send(exchange, 200, "image/png", Http.image(path.substring(5, 11), 64, 64, "png"));
			return;
		} else if (path.equals("/mobileclient/show_agb/") && user != null) {
			String link = SITE + "/mobileclient/register?user=" + user.id();
			page = html("Ticker-Karte", terms + "<p><a href=\"" + link + "&amp;accepted=1\">Akzeptieren</a> &middot; <a href=\""
					+ link + "&amp;cancel=1\">Abbrechen</a></p>");
		} else if (path.equals("/mobileclient/register") && user != null) {
			page = "1".equals(q.get("accepted"))
					? html("Ticker-Karte", "<p>Danke! Gleich geht es weiter zu deiner Ticker-Karte.</p><img src=\"" + SITE
							+ "/api/v4/users/accept_terms?user=" + user.id() + "\" alt=\"\">")
					: html("Ticker-Karte", "<p>Du hast die Anmeldung abgebrochen.</p>");
		} else if (path.equals("/mobileclient/items") && user != null) {
			List<String> visited = checkins.stream().filter(c -> c.user().equals(user.id())).map(Checkin::place).toList();
			page = html("Deine Angebote", list(items.stream().filter(i -> visited.contains(i.place())).toList(), "Noch keine Angebote: checke an einem Ort ein."));
		} else if (segments.length == 3 && path.startsWith("/mobileclient/items/")) {
			Item item = items.stream().filter(i -> i.id().equals(segments[2])).findFirst().orElse(null);
			Place place = item == null ? null : places.get(item.place());
			page = item == null ? null : html(item.title(), "<img src=\"" + API + "/img/" + item.image() + ".png\" alt=\"\"><p>"
					+ escape(item.benefit()) + "</p><p>" + escape(place.title() + ", " + place.street() + " " + place.housenumber()
							+ ", " + place.postcode() + " " + place.city()) + "</p>");
		} else if (segments.length == 3 && path.startsWith("/mobileclient/checkins/")) {
			Checkin checkin = checkins.stream().filter(c -> c.id().equals(segments[2])).findFirst().orElse(null);
			if (checkin != null) {
				Place place = places.get(checkin.place());
				long count = checkins.subList(0, checkins.indexOf(checkin) + 1).stream()
						.filter(c -> c.user().equals(checkin.user()) && c.place().equals(place.id())).count();
				page = html("Eingecheckt", "<p>Du bist bei " + escape(place.title()) + " eingecheckt"
						+ (checkin.message() == null ? "." : ": " + escape(checkin.message())) + "</p><p>Dein " + count
						+ ". Check-in hier.</p><h3>Angebote hier</h3>"
						+ list(items.stream().filter(i -> i.place().equals(place.id())).toList(), "Dieser Ort hat gerade keine Angebote."));
			}
		}
		Http.send(exchange, page == null ? 404 : 200, "text/html; charset=utf-8",
				(page == null ? html("Nicht gefunden", "<p>Diese Seite gibt es nicht.</p>") : page).getBytes(UTF_8));
	}

	private static String list(List<Item> list, String none) {
		return list.isEmpty() ? "<p>" + none + "</p>"
				: list.stream().map(i -> "<li><a href=\"" + SITE + "/mobileclient/items/" + i.id() + "#items/\">" + escape(i.title())
						+ "</a>: " + escape(i.benefit()) + "</li>").collect(Collectors.joining("", "<ul>", "</ul>"));
	}

	private static String html(String title, String body) {
		return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + escape(title) + "</title></head><body><h2>"
				+ escape(title) + "</h2>" + body + "</body></html>";
	}

	/** Runs the stand-in: argument the port (default 80, the app's). */
	public static void main(String[] args) throws IOException {
		TickerServer ticker = start(args.length > 0 ? Integer.parseInt(args[0]) : 80);
		System.out.println("Ticker stand-in: http://api.friendticker.com and http://friendticker.com on 127.0.0.1:" + ticker.port());
		System.out.println("Places: " + ticker.places().size() + " around Berlin, e.g. position 52.5120,13.3250");
	}
}
