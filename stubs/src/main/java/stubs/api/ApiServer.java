package stubs.api;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import static stubs.Http.encode;
import static stubs.Http.form;
import static stubs.Http.send;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import stubs.Http;
import stubs.Tls;
import stubs.api.Network.ApiError;
import stubs.api.Network.Call;

/**
 * Stand-in for the network's JSON API (the server behind {@code net.obveno.api.client.VZRpcClient}):
 * plain http for every request, https for {@code Auth/*} (key from {@link Tls}), both on localhost.
 * It speaks the client's protocol: parameters in the query, a form body or a multipart body (photo
 * upload), {@code consumer_key}, {@code nonce}, {@code auth_token} and an HMAC-SHA1 {@code signature}
 * over the client's base string with the key {@code consumer_secret&token_secret}; answers in the
 * {@code {"result":{"meta":...,"content":...}}} envelope, except feed and comments, which have none.
 * The network itself (users, messages, feed, ...) is {@link Network}, seeded from
 * {@code stubs/data/api.json} at every start. Images of the data are served here too: one solid
 * colour each; so are the networks' legal pages ({@code /legal/<network>/<page>}, the app's
 * {@code *_config_legal_*}), plain pages with their title.
 */
public final class ApiServer {
	/** Consumer key to consumer secret, one consumer per network (the app's config_consumer_*). */
	static final Map<String, String> CONSUMERS = Map.of("studivz-android", "c0ffee5ecret5tudi",
			"meinvz-android", "c0ffee5ecret5mein", "schuelervz-android", "c0ffee5ecret5schueler");

	private final HttpServer http;
	private final HttpsServer https;
	private final ExecutorService pool = Executors.newCachedThreadPool();
	private final Network network;

	/** Starts the stand-in with fresh data on the given ports (0: a free port). */
	public static ApiServer start(int httpPort, int httpsPort) throws Exception {
		return new ApiServer(httpPort, httpsPort);
	}

	private ApiServer(int httpPort, int httpsPort) throws Exception {
		InetAddress local = InetAddress.getLoopbackAddress();
		http = HttpServer.create(new InetSocketAddress(local, httpPort), 0);
		https = HttpsServer.create(new InetSocketAddress(local, httpsPort), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(Tls.context()));
		network = load(url());
		http.createContext("/", exchange -> handle(exchange, false));
		https.createContext("/", exchange -> handle(exchange, true));
		http.setExecutor(pool);
		https.setExecutor(pool);
		http.start();
		https.start();
	}

	/** The network seeded from the data file, its images served at the API location url. */
	private static Network load(String url) throws IOException {
		return new Network(Http.data("api.json"), "http://" + url);
	}

	/** The users of a fresh load of the data file, their images on an API stand-in at url ({@code localhost:18080/}). */
	public static List<User> users(String url) throws IOException {
		return new ArrayList<>(load(url).users.values());
	}

	public void stop() {
		http.stop(0);
		https.stop(0);
		pool.shutdownNow();
	}

	/** The client's API location: {@code localhost:<http port>/}, without a scheme. */
	public String url() {
		return "localhost:" + http.getAddress().getPort() + "/";
	}

	/** The client's SSL API location: {@code localhost:<https port>/}. */
	public String urlSSL() {
		return "localhost:" + https.getAddress().getPort() + "/";
	}

	/** The access tokens of the sessions signed in now. */
	public List<String> tokens() {
		synchronized (network) {
			return network.sessions.entrySet().stream().filter(s -> s.getValue().user() != null).map(Map.Entry::getKey)
					.collect(Collectors.toList());
		}
	}

	/** The users of the network, as seeded and changed by requests so far. */
	public List<User> users() {
		synchronized (network) {
			return new ArrayList<>(network.users.values());
		}
	}

	private void handle(HttpExchange exchange, boolean secure) throws IOException {
		try (exchange) {
			String path = exchange.getRequestURI().getRawPath();
			if (path.startsWith("/img/") || path.startsWith("/photo/")) {
				image(exchange, path);
				return;
			}
			if (path.startsWith("/legal/")) {
				legal(exchange, path);
				return;
			}
			boolean envelope = path.startsWith("/Api/Mobile/V1/");
			Call call = new Call();
			String nonce = "";
			int status = 200;
			Object result;
			try {
				call.method = exchange.getRequestMethod();
				call.headers = exchange.getRequestHeaders();
				call.secure = secure;
				call.params = parameters(exchange, call);
				nonce = call.params.getOrDefault("nonce", "");
				String[] segments = path.substring(1).split("/");
				int prefix = envelope ? 5 : path.startsWith("/buschfunk/v1/feed") ? 3
						: path.startsWith("/comments/v1/public/commented") ? 4 : 99;
				if (segments.length < prefix) {
					throw new ApiError("404.00", "Unknown request " + path);
				}
				call.name = envelope ? segments[3] + "/" + segments[4] : segments[prefix - 1];
				call.details = Arrays.copyOfRange(segments, prefix, segments.length);
				synchronized (network) {
					authorize(exchange, call, nonce);
					result = network.call(call);
				}
			} catch (ApiError e) {
				status = e.status();
				result = e;
			} catch (JSONException | IllegalArgumentException e) {
				status = 400;
				result = new ApiError("400.00", "Malformed request: " + e.getMessage());
			}
			String body;
			if (!envelope) {
				body = status == 200 ? result.toString() : null;
			} else {
				JSONObject meta = new JSONObject().put("success", status == 200).put("nonce", nonce).put("version", "1.0");
				Object content = result;
				if (result instanceof ApiError) {
					content = new JSONObject().put("message", ((ApiError) result).getMessage()).put("code", ((ApiError) result).code);
				} else if (result instanceof Network.Page) {
					content = ((Network.Page) result).values();
					meta.put("total", ((Network.Page) result).total());
				}
				if (content instanceof Collection) {
					content = new JSONArray((Collection<?>) content);
				}
				meta.put("count", content instanceof JSONArray ? ((JSONArray) content).length() : 1);
				body = new JSONObject().put("result", new JSONObject().put("meta", meta).put("content", content)).toString();
			}
			send(exchange, status, "application/json; charset=utf-8", body == null ? null : body.getBytes(UTF_8));
		}
	}

	/** Known consumer, unused nonce, known token of that consumer, valid signature. */
	private void authorize(HttpExchange exchange, Call call, String nonce) {
		String consumer = call.params.get("consumer_key");
		String consumerSecret = consumer == null ? null : CONSUMERS.get(consumer);
		if (consumerSecret == null) {
			throw new ApiError("403.01", "Unknown consumer");
		}
		if (!network.nonces.add(consumer + " " + nonce)) {
			throw new ApiError("403.03", "Nonce already used");
		}
		String token = call.params.get("auth_token");
		if (token != null) {
			call.session = network.sessions.get(token);
			if (call.session == null || !call.session.consumer().equals(consumer)) {
				throw new ApiError("401.01", "Invalid or expired token");
			}
			call.token = token;
		}
		String host = exchange.getRequestHeaders().getFirst("Host").toLowerCase().replaceFirst(call.secure ? ":443$" : ":80$", "");
		String url = (call.secure ? "https://" : "http://") + host + exchange.getRequestURI().getRawPath();
		String key = encode(consumerSecret, false) + "&" + encode(call.session == null ? "" : call.session.secret(), false);
		Map<String, String> signed = new HashMap<>(call.params);
		signed.remove("signature");
		// The client writes "~" as "%7E" in every VZ API request; a literal "~" is taken as well.
		for (boolean tilde : new boolean[] { true, false }) {
			if (Http.hmac(key, Http.baseString(call.method, url, signed, tilde)).equals(call.params.get("signature"))) {
				return;
			}
		}
		throw new ApiError("403.02", "Invalid signature");
	}

	/** The query's, a form body's or a multipart body's parameters; a multipart file goes to call.upload. */
	private static Map<String, String> parameters(HttpExchange exchange, Call call) throws IOException {
		Map<String, String> parameters = new HashMap<>();
		form(exchange.getRequestURI().getRawQuery(), parameters);
		byte[] body = exchange.getRequestBody().readAllBytes();
		String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
		if (!type.startsWith("multipart/form-data")) {
			form(new String(body, UTF_8), parameters);
			return parameters;
		}
		String boundary = "--" + type.substring(type.indexOf("boundary=") + 9);
		for (String part : new String(body, ISO_8859_1).split(Pattern.quote(boundary))) {
			int head = part.indexOf("\r\n\r\n");
			Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(part);
			if (head < 0 || part.length() < head + 6 || !name.find()) {
				continue;
			}
			byte[] value = part.substring(head + 4, part.length() - 2).getBytes(ISO_8859_1);
			if (part.substring(0, head).contains("filename=")) {
				call.upload = value;
			} else {
				parameters.put(name.group(1), new String(value, UTF_8));
			}
		}
		return parameters;
	}

	/** /img/rrggbb.png: a placeholder of one colour (64x64, or mapSize=w,h); /photo/id: an uploaded photo. */
	private void image(HttpExchange exchange, String path) throws IOException {
		Matcher colour = Pattern.compile("/img/([0-9a-f]{6})\\.png").matcher(path);
		if (path.startsWith("/photo/")) {
			byte[] photo;
			synchronized (network) {
				photo = network.uploads.get(path.substring(7));
			}
			send(exchange, photo == null ? 404 : 200, photo != null && photo.length > 0 && photo[0] == (byte) 0xFF ? "image/jpeg" : "image/png", photo);
		} else if (colour.matches()) {
			Matcher size = Pattern.compile("mapSize=([0-9]+),([0-9]+)").matcher(String.valueOf(exchange.getRequestURI().getQuery()));
			boolean sized = size.find();
			send(exchange, 200, "image/png", Http.image(colour.group(1), sized ? Integer.parseInt(size.group(1)) : 64,
					sized ? Integer.parseInt(size.group(2)) : 64, "png"));
		} else {
			send(exchange, 404, "image/png", null);
		}
	}

	/** /legal/{studi,mein,schueler}/{impressum,terms,privacy,codex}: a plain page with the network's name and the title. */
	private static void legal(HttpExchange exchange, String path) throws IOException {
		Map<String, String> networks = Map.of("studi", "studiVZ", "mein", "meinVZ", "schueler", "schülerVZ");
		Map<String, String> pages = Map.of("impressum", "Impressum", "terms", "AGB", "privacy", "Datenschutz", "codex", "Verhaltenskodex");
		String[] segments = path.split("/");
		String network = segments.length == 4 ? networks.get(segments[2]) : null;
		String page = segments.length == 4 ? pages.get(segments[3]) : null;
		if (network == null || page == null) {
			send(exchange, 404, "text/plain", null);
			return;
		}
		send(exchange, 200, "text/html; charset=utf-8", ("<html><head><title>" + page + "</title></head><body><h1>" + network + ": " + page
				+ "</h1></body></html>").getBytes(UTF_8));
	}

	/** Runs the stand-in: arguments http port and https port (default 18080 and 18443). */
	public static void main(String[] args) throws Exception {
		ApiServer api = start(args.length > 0 ? Integer.parseInt(args[0]) : 18080, args.length > 1 ? Integer.parseInt(args[1]) : 18443);
		System.out.println("API stand-in: http://" + api.url() + " and https://" + api.urlSSL());
		System.out.println("Trust store: " + Tls.trustStore());
		for (User user : api.users()) {
			System.out.println("User " + user.id() + ": " + user.email() + " / " + user.password());
		}
	}
}
