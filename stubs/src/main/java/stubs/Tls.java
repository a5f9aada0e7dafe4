package stubs;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Stand-in's TLS key, shared by every https stand-in (the API's Auth port, the geocoder, the XMPP
 * server). It is made once per JVM with {@code keytool} (RSA, self-signed, SAN for localhost and
 * the fixed host names of the code), in the directory of the system property {@code stubs.tls.dir}
 * or a new temporary one. Beside the key it writes {@code trust.jks}, a trust store that holds only
 * the certificate: a client JVM trusts the stand-ins with
 * {@code -Djavax.net.ssl.trustStore=<trustStore()>} (no password needed).
 */
public final class Tls {
	public static final String HOSTS = "dns:localhost,dns:jabber.vz.net,dns:jabber.schuelervz.net,"
			+ "dns:dev.virtualearth.net,dns:api.friendticker.com,dns:friendticker.com,ip:127.0.0.1";
	/** Password of the key store and of its key. */
	public static final String PASSWORD = "stubs-tls";

	private static SSLContext context;
	private static Path keyFile, trustStore;

	private Tls() {
	}

	/** The servers' SSLContext, holding the stand-ins' key. */
	public static synchronized SSLContext context() throws Exception {
		if (context == null) {
			String dir = System.getProperty("stubs.tls.dir");
			Path home = (dir != null ? Files.createDirectories(Path.of(dir)) : Files.createTempDirectory("stubs-tls")).toAbsolutePath();
			File keys = home.resolve("keys.p12").toFile();
			keys.delete();
			Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
					"-genkeypair", "-alias", "stubs", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
					"-dname", "CN=localhost, O=stand-ins", "-ext", "SAN=" + HOSTS, "-storetype", "PKCS12",
					"-keystore", keys.toString(), "-storepass", PASSWORD, "-keypass", PASSWORD)
					.redirectErrorStream(true).start();
			String output = new String(keytool.getInputStream().readAllBytes());
			if (keytool.waitFor() != 0) {
				throw new IllegalStateException("keytool failed: " + output);
			}
			KeyStore keyStore = KeyStore.getInstance("PKCS12");
			try (InputStream in = new FileInputStream(keys)) {
				keyStore.load(in, PASSWORD.toCharArray());
			}
			KeyStore trust = KeyStore.getInstance("JKS");
			trust.load(null, null);
			trust.setCertificateEntry("stubs", keyStore.getCertificate("stubs"));
			Path trustFile = home.resolve("trust.jks");
			try (OutputStream out = new FileOutputStream(trustFile.toFile())) {
				trust.store(out, PASSWORD.toCharArray());
			}
			KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			keyManagers.init(keyStore, PASSWORD.toCharArray());
			// Own trust managers, not the default (null): a provider may keep the first default it
			// makes (Conscrypt under Robolectric does), before clients are given the trust store.
			TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			trustManagers.init(trust);
			SSLContext ssl = SSLContext.getInstance("TLS");
			ssl.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
			keyFile = keys.toPath();
			trustStore = trustFile;
			context = ssl;
		}
		return context;
	}

	/** The key store file (PKCS12, alias "stubs", {@link #PASSWORD}), for servers that take a file. */
	public static Path keyStore() throws Exception {
		context();
		return keyFile;
	}

	/** The trust store file for clients' {@code javax.net.ssl.trustStore}. */
	public static Path trustStore() throws Exception {
		context();
		return trustStore;
	}
}
