package stubs.ads;

import static java.nio.charset.StandardCharsets.UTF_8;
import static stubs.Http.image;
import static stubs.Http.send;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Plain stand-in for the ad server (the banner server that {@code net.obveno.android.adition.AdditionAd}
 * asks at {@code http://obveno.adfarm1.adition.com/}, which {@code stubs/hosts} maps to 127.0.0.2); it
 * serves no real ads. Every ad place (sid) gets the same banner: {@code GET /banner?wpt=X&sid=<digits>...}
 * (the targeting parameters are taken and not used) answers the compact XML the app reads by child
 * index, with no whitespace between the elements:
 * <pre>{@code <mobilead id="1"><name>Anzeige</name><clickurl>http://<host>/click?sid=<sid></clickurl>
 * <alt>Anzeige</alt><images><image width="120" height="20" path="http://<host>/banner/120x20.png" id="1"
 * zp="http://<host>/zp?sid=<sid>"/>...</images></mobilead>}</pre>
 * with images of widths 120, 240, 320 and 480, narrowest first (the app takes the widest that fits).
 * A request without a numeric sid gets an empty answer (no ad). The banner images are PNGs of one
 * colour per width, the impression pixel {@code /zp} a white 1x1 PNG, and the click URL a small page.
 * {@code <host>} is the request's Host header, so the URLs lead back here on any port.
 */
public final class AdServer {
	/** The banner sizes (width, height, colour), narrowest first. */
	private static final int[][] BANNERS = { { 120, 20, 0x1565c0 }, { 240, 40, 0x2e7d32 }, { 320, 50, 0xef6c00 }, { 480, 80, 0x6a1b9a } };

	private final HttpServer http;

	/** Starts the stand-in on its own address, 127.0.0.2:80 (the app's port). */
	public static AdServer start() throws IOException {
		return start("127.0.0.2", 80);
	}

	/** Starts the stand-in on the given address and port. */
	public static AdServer start(String host, int port) throws IOException {
		return new AdServer(host, port);
	}

	private AdServer(String host, int port) throws IOException {
		http = HttpServer.create(new InetSocketAddress(host, port), 0);
		http.createContext("/", this::handle);
		http.start();
	}

	public void stop() {
		http.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		try (exchange) {
			String path = exchange.getRequestURI().getPath();
			String base = "http://" + exchange.getRequestHeaders().getFirst("Host");
			Matcher sid = Pattern.compile("(?:^|&)sid=([0-9]+)(?:&|$)").matcher(String.valueOf(exchange.getRequestURI().getRawQuery()));
			if (path.equals("/banner")) {
				StringBuilder xml = new StringBuilder();
				if (sid.find()) {
					xml.append("<mobilead id=\"1\"><name>Anzeige</name><clickurl>").append(base).append("/click?sid=").append(sid.group(1))
							.append("</clickurl><alt>Anzeige</alt><images>");
					for (int i = 0; i < BANNERS.length; i++) {
						xml.append("<image width=\"").append(BANNERS[i][0]).append("\" height=\"").append(BANNERS[i][1]).append("\" path=\"")
								.append(base).append("/banner/").append(BANNERS[i][0]).append('x').append(BANNERS[i][1]).append(".png\" id=\"")
								.append(i + 1).append("\" zp=\"").append(base).append("/zp?sid=").append(sid.group(1)).append("\"/>");
					}
					xml.append("</images></mobilead>");
				}
				send(exchange, 200, "text/xml; charset=utf-8", xml.toString().getBytes(UTF_8));
			} else if (path.startsWith("/banner/")) {
				int[] banner = Arrays.stream(BANNERS).filter(b -> path.equals("/banner/" + b[0] + "x" + b[1] + ".png")).findFirst().orElse(null);
				send(exchange, banner == null ? 404 : 200, "image/png", banner == null ? null : image(String.format("%06x", banner[2]), banner[0], banner[1], "png"));
			} else if (path.equals("/zp")) {
				send(exchange, 200, "image/png", image("ffffff", 1, 1, "png"));
			} else if (path.equals("/click") && sid.find()) {
				send(exchange, 200, "text/html; charset=utf-8", ("<html><body><h1>Anzeige</h1><p>Werbeplatz " + sid.group(1)
						+ " (Stand-in des Ad-Servers)</p></body></html>").getBytes(UTF_8));
			} else {
				send(exchange, 404, "text/plain", null);
			}
		}
	}


	/** Runs the stand-in: arguments address and port (default 127.0.0.2 and 80; port 80 needs root). */
	public static void main(String[] args) throws Exception {
		String host = args.length > 0 ? args[0] : "127.0.0.2";
		int port = args.length > 1 ? Integer.parseInt(args[1]) : 80;
		start(host, port);
		System.out.println("Ad server stand-in: http://" + host + ":" + port + "/ (obveno.adfarm1.adition.com in stubs/hosts)");
	}
}
