package net.obveno.api.example;

import java.security.Security;

import net.obveno.api.client.VZRpcClient;
import net.obveno.api.client.exceptions.VZServerException;
import net.obveno.api.client.response.UserProfile;
import net.obveno.api.client.response.VZCommonResponse;
import net.obveno.api.requests.friends.FriendsListRequest;
import net.obveno.api.requests.messages.MessagesNewRequest;
import net.obveno.api.requests.user.UserGetRequest;
import net.obveno.api.tools.VZApiLog;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

import stubs.Tls;
import stubs.api.ApiServer;

/**
 * The library's example: signs in to the network's API (here its stand-in, started with its seeded
 * users) and prints the user's profile, friends and number of new messages; a wrong password prints
 * the server's error. Arguments: e-mail and password, e.g. anna@example.org anna123.
 */
public class Example {

	public static void main(String[] args) throws Exception {
		// Android has BouncyCastle, which encrypts the login token (AES/ECB/ZeroBytePadding)
		Security.addProvider(new BouncyCastleProvider());
		VZApiLog.ENABLED = false; // true prints every request and answer
		ApiServer api = ApiServer.start(0, 0);
		// The JVM reads the trust store when its default SSL context is first built, so this must
		// be set before authenticate opens the HTTPS connection.
		System.setProperty("javax.net.ssl.trustStore", Tls.trustStore().toString());
		try {
			VZRpcClient client = new VZRpcClient(api.url(), api.urlSSL(), "studivz-android", "c0ffee5ecret5tudi");
			// With fewer than two arguments this throws ArrayIndexOutOfBoundsException, which the
			// catch below does not take, but the finally still stops the server.
			client.authenticate(args[0], args[1]);
			UserProfile me = (UserProfile) client.invokeSync(new UserGetRequest(null));
			System.out.println("Signed in as " + me.getAccountData().getString("firstName") + " " + me.getAccountData().getString("lastName")
					+ ", " + me.getGeneralData().getString("uniName") + ", born " + me.getGeneralData().getString("bdayDate"));
			VZCommonResponse friends = client.invokeSync(new FriendsListRequest(null, 10));
			for (int i = 0; i < friends.getCount(); i++) {
				System.out.println("Friend: " + friends.getArrayItemValue(i, "firstName") + " " + friends.getArrayItemValue(i, "lastName")
						+ " (" + friends.getArrayItemValue(i, "uniName") + ")");
			}
			System.out.println("New messages: " + client.invokeSync(new MessagesNewRequest()).getSimpleResultAsInt());
		} catch (VZServerException e) {
			// Only server errors are printed; any other exception leaves main after the server is
			// stopped.
			System.out.println("The server says: " + e.getMessage() + " (code " + e.getCode() + ")");
		} finally {
			api.stop();
		}
	}
}
