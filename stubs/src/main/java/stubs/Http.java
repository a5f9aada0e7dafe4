package stubs;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;

/** What the stand-in servers share: their data files, form decoding, answers, OAuth encoding and HMAC, distances, escaping, placeholder images. */
public final class Http {
	private Http() {
	}

	/** A stand-in's JSON data file ("api.json": stubs/data/api.json, read from the class path). */
	public static JSONObject data(String file) throws IOException {
		try (InputStream in = Http.class.getResourceAsStream("/" + file)) {
			return new JSONObject(new String(in.readAllBytes(), UTF_8));
		}
	}

	/** Adds the pairs of a query or form body ("a=1&b=2", percent-encoded) to parameters. */
	public static void form(String query, Map<String, String> parameters) {
		if (query == null || query.isEmpty()) {
			return;
		}
		for (String pair : query.split("&")) {
			int equals = pair.indexOf('=');
			parameters.put(URLDecoder.decode(equals < 0 ? pair : pair.substring(0, equals), UTF_8),
					equals < 0 ? "" : URLDecoder.decode(pair.substring(equals + 1), UTF_8));
		}
	}

	/** Answers with a status, a content type and a body (null: none). */
	public static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body == null ? -1 : body.length);
		if (body != null) {
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		}
	}

	/** OAuth percent-encoding (RFC 3986, UTF-8); with tilde, "~" as "%7E". */
	public static String encode(String s, boolean tilde) {
		String encoded = URLEncoder.encode(s, UTF_8).replace("+", "%20").replace("*", "%2A");
		return tilde ? encoded : encoded.replace("%7E", "~");
	}

	/**
	 * OAuth signature base string: the method, the URL and the parameters that have a value, sorted
	 * by name, each percent-encoded with {@link #encode}.
	 */
	public static String baseString(String method, String url, Map<String, String> parameters, boolean tilde) {
		String pairs = new TreeMap<>(parameters).entrySet().stream().filter(p -> !p.getValue().isEmpty())
				.map(p -> encode(p.getKey(), tilde) + "=" + encode(p.getValue(), tilde)).collect(Collectors.joining("&"));
		return encode(method, tilde) + "&" + encode(url, tilde) + "&" + encode(pairs, tilde);
	}

	/** Base64 of the HMAC-SHA1 of text under key. */
	public static String hmac(String key, String text) {
		try {
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(new SecretKeySpec(key.getBytes(UTF_8), "HmacSHA1"));
			return Base64.getEncoder().encodeToString(mac.doFinal(text.getBytes(UTF_8)));
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Metres between two positions (haversine). */
	public static double meters(double latitude1, double longitude1, double latitude2, double longitude2) {
		double dLat = Math.toRadians(latitude2 - latitude1), dLon = Math.toRadians(longitude2 - longitude1);
		double h = Math.pow(Math.sin(dLat / 2), 2)
				+ Math.cos(Math.toRadians(latitude1)) * Math.cos(Math.toRadians(latitude2)) * Math.pow(Math.sin(dLon / 2), 2);
		return 2 * 6371000 * Math.asin(Math.sqrt(h));
	}

	/** Text for HTML or XML. */
	public static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/** An image of one colour (rgb as "rrggbb"), width x height, as "png" or "gif". */
	public static byte[] image(String rgb, int width, int height, String format) {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Arrays.fill(((DataBufferInt) image.getRaster().getDataBuffer()).getData(), Integer.parseInt(rgb, 16));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			ImageIO.write(image, format, out);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return out.toByteArray();
	}
}
