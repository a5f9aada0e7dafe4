package net.obveno.api.tests;

/**
 * Where SimpleVZClient finds the API: its locations (without a scheme, e.g. "localhost:18080/")
 * and the consumer key and secret it signs with.
 */
public class VZServerConfig {
	private final String url;
	private final String urlSSL;
	private final String consumerKey;
	private final String consumerSecret;

	/**
	 * The values are kept as given; nothing is checked or defaulted.
	 */
	public VZServerConfig(String url, String urlSSL, String consumerKey, String consumerSecret) {
		this.url = url;
		this.urlSSL = urlSSL;
		this.consumerKey = consumerKey;
		this.consumerSecret = consumerSecret;
	}

	public String getUrl() {
		return url;
	}

	public String getUrlSSL() {
		return urlSSL;
	}

	public String getConsumerKey() {
		return consumerKey;
	}

	public String getConsumerSecret() {
		return consumerSecret;
	}
}
