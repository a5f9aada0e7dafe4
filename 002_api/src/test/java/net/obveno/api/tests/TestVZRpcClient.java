/*
 * Exercises SimpleVZClient against an API server that setUp starts before each test and tearDown
 * stops after it, so no test sees another's writes. Each test signs in through signIn, which
 * builds the client from the server's plain and secure URLs. Most tests write through one client
 * call and read the result back with another, sometimes as a second user, using invokeSync with a
 * request object where SimpleVZClient returns nothing to check.
 */
package net.obveno.api.tests;

import java.io.InputStream;
import java.net.URL;
import java.security.Security;
import java.util.Arrays;

import junit.framework.TestCase;

import net.obveno.api.client.exceptions.VZServerException;
import net.obveno.api.client.response.Comments;
import net.obveno.api.client.response.Feed;
import net.obveno.api.client.response.VZCommonResponse;
import net.obveno.api.requests.friends.FriendsListRequest;
import net.obveno.api.requests.gruscheln.GruschelnListRequest;
import net.obveno.api.requests.photos.PhotosAlbumPhotosRequest;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.json.JSONObject;

import stubs.Tls;
import stubs.api.ApiServer;

/**
 * SimpleVZClient's calls against the API stand-in, started with fresh data for every test.
 */
public class TestVZRpcClient extends TestCase {

	/**
	 * The server for the running test, started in setUp and stopped in tearDown.
	 */
	private ApiServer api;

	@Override
	protected void setUp() throws Exception {
		// Android has BouncyCastle (the login token's AES/ECB/ZeroBytePadding); the JVM gets it here.
		Security.addProvider(new BouncyCastleProvider());
		// Points the JVM's trust store at the test certificate, so that the client's TLS
		// connections to the server's secure URL are accepted.
		System.setProperty("javax.net.ssl.trustStore", Tls.trustStore().toString());
		api = ApiServer.start(0, 0);
	}

	@Override
	protected void tearDown() {
		api.stop();
	}

	/**
	 * Builds a client with the server's plain and secure URLs and the app's consumer key and
	 * secret, then logs in; a wrong password makes login throw VZServerException, as
	 * testWrongPassword shows.
	 */
	private SimpleVZClient signIn(String email, String password) throws Exception {
		SimpleVZClient client = new SimpleVZClient(new VZServerConfig(api.url(), api.urlSSL(), "studivz-android", "c0ffee5ecret5tudi"));
		client.login(email, password);
		return client;
	}

	public void testSignInAndLogout() throws Exception {
		SimpleVZClient anna = signIn("anna@example.org", "anna123");
		// A null user id asks for the signed-in user's own profile.
		assertEquals("u1", anna.getProfileData(null).getUserID());
		assertEquals("Ben", anna.getProfileData("u2").getAccountData().getString("firstName"));
		anna.logout();
		try {
			anna.getProfileData(null);
			fail("signed out, but the session still works");
		} catch (VZServerException e) {
			// After logout the old session is rejected with a code starting with 401.
			assertTrue(e.getCode().startsWith("401"));
		}
	}

	public void testWrongPassword() throws Exception {
		try {
			signIn("anna@example.org", "anna124");
			fail("signed in with a wrong password");
		} catch (VZServerException e) {
			// A wrong password gives the code 403.10, not a 401.
			assertEquals("403.10", e.getCode());
		}
	}

	public void testMessages() throws Exception {
		signIn("anna@example.org", "anna123").messagesWrite(Arrays.asList("u2"), "Mensa", "Um 12?");
		SimpleVZClient ben = signIn("ben@example.org", "ben123");
		// An inbox list limited to one entry holds the message just written, still marked new.
		JSONObject message = ben.messagesInboxList(1).getValues().getJSONObject(0);
		assertEquals("Mensa", message.getString("title"));
		assertEquals("new", message.getString("status"));
		ben.messagesInbox(message.getInt("messageId"));
		// Opening the message with messagesInbox marks it read.
		assertEquals("read", ben.messagesInboxList(1).getValues().getJSONObject(0).getString("status"));
		ben.messagesDeleteInbox(message.getInt("messageId"));
		assertFalse(ben.messagesInboxList(10).getValues().toString().contains("Mensa"));
	}

	public void testFriends() throws Exception {
		SimpleVZClient anna = signIn("anna@example.org", "anna123");
		// The result of friendsList is not checked; the list is read below through invokeSync.
		anna.friendsList("u1", 1, 1);
		VZCommonResponse friends = anna.getVzRpcClient().invokeSync(new FriendsListRequest(null, 10));
		// u1 has two friends in the fresh data.
		assertEquals(2, friends.getCount());
		assertEquals("Ben", friends.getArrayItemValue(0, "firstName"));
	}

	public void testGruscheln() throws Exception {
		signIn("anna@example.org", "anna123").gruschelnDo("u4");
		SimpleVZClient david = signIn("david@example.org", "david123");
		// The gruscheln sent by u1 shows up for u4; deleting it leaves an empty list.
		assertEquals("u1", david.getVzRpcClient().invokeSync(new GruschelnListRequest()).getArrayItemValue(0, "userId"));
		david.gruschelnDelete("u1");
		assertEquals(0, david.getVzRpcClient().invokeSync(new GruschelnListRequest()).getCount());
	}

	public void testPhotoUpload() throws Exception {
		SimpleVZClient anna = signIn("anna@example.org", "anna123");
		String album = anna.photosCreateMobileAlbumId();
		assertEquals(album, anna.photosGetMobileAlbumId());
		// The bytes start with the JPEG start marker and end with the end marker; the download
		// must return exactly these seven bytes.
		byte[] photo = { (byte) 0xFF, (byte) 0xD8, 1, 2, 3, (byte) 0xFF, (byte) 0xD9 };
		anna.photosAddPhoto(album, "Mensa", photo);
		VZCommonResponse photos = anna.getVzRpcClient().invokeSync(new PhotosAlbumPhotosRequest(album, 10));
		assertEquals("Mensa", photos.getArrayItemValue(0, "title"));
		try (InputStream image = new URL(photos.getArrayItemValue(0, "imageBig")).openStream()) {
			assertTrue(Arrays.equals(photo, image.readAllBytes()));
		}
	}

	public void testPinboard() throws Exception {
		SimpleVZClient anna = signIn("anna@example.org", "anna123");
		assertTrue(anna.pinboardEntry("u2", "Hallo Ben"));
		JSONObject entry = anna.pinboardEntries("u2", 1).getValues().getJSONObject(0);
		assertEquals("Hallo Ben", entry.getString("content"));
		anna.pinboardDeleteEntry("u2", entry.getInt("commentId"));
		// After deleting the new entry, one entry remains on u2's pinboard.
		assertEquals(1, anna.pinboardEntries("u2", 10).getCount());
	}

	public void testFeed() throws Exception {
		SimpleVZClient anna = signIn("anna@example.org", "anna123");
		// The signed user object is wrapped in brackets to form a one-element JSON array.
		String user = "[" + anna.signedObjectUserGet().getSimpleResultAsString() + "]";
		anna.feedAdd("u1", "Neu hier", user, anna.signedObjectMappingsGet().getArrayItemValue(0, "feed_create"));
		Feed first = anna.feedGetList("u1", 2, 0, 0);
		assertEquals("Neu hier", first.getFeedItem(0).getJSONArray("data").getJSONObject(0).getString("text"));
		// The app pages back with the last item's dateCreated, as FeedController does.
		long last = first.getFeedItem(1).getLong("dateCreated");
		Feed next = anna.feedGetList("u1", 10, last, 0);
		// Paging with the second item's dateCreated returns only older items. Two items on the
		// first page plus four older ones make six, so deleting the new item leaves the five
		// counted below.
		assertEquals(4, next.getCount());
		assertTrue(next.getFeedItem(0).getLong("dateCreated") < last);
		anna.feedDelete("u1", first.getFeedItem(0).getString("itemGuid"));
		assertEquals(5, anna.feedGetList("u1").getCount());
	}

	public void testComments() throws Exception {
		SimpleVZClient ben = signIn("ben@example.org", "ben123");
		String user = ben.signedObjectUserGet().getSimpleResultAsString();
		VZCommonResponse mappings = ben.signedObjectMappingsGet();
		Feed feed = ben.feedGetList("u2");
		String item = feed.getFeedItem(0).getString("itemGuid");
		String signedFeed = ben.feedGet("u2", item).getRawString();
		// The comment's signature array carries the signed user followed by the signed feed item.
		ben.commentsAdd(item, "Super!", "[" + user + "," + signedFeed + "]", mappings.getArrayItemValue(0, "feed_comments_create"));
		Comments comments = ben.commentsGet(item, "[" + signedFeed + "]", mappings.getArrayItemValue(0, "feed_comments_fetch"));
		// Index 2 is the new comment, after the item's two earlier comments.
		assertEquals("Super!", comments.getComment(item).getJSONArray("comments").getJSONObject(2).getString("commentText"));
		Comments latest = ben.commentsGetList(0, 1, "[" + feed.getSigIndex() + "]", mappings.getArrayItemValue(0, "feed_comments_fetch_bulk"));
		// The bulk fetch returns one entry per feed item, and this item's count of 3 is two
		// earlier comments plus the new one, listed first.
		assertEquals(feed.getCount(), latest.getCount());
		assertEquals(3, latest.getComment(item).getInt("count"));
		assertEquals("Super!", latest.getComment(item).getJSONArray("comments").getJSONObject(0).getString("commentText"));
	}
}
