/*
 * Drives the VZ RPC API from tests through one VZRpcClient that the constructor builds from a
 * VZServerConfig and every method shares. Each call method builds one request object, sends it
 * with invokeSync, prints a banner and a one-line summary to standard output, and sometimes
 * returns the response for further checks. The list methods compare the item count the server
 * reports with the requested limit and throw IllegalStateException when the server returned more.
 * login is the only method that calls authenticate, and logout sends a ResetRequest through the
 * same client.
 */
package net.obveno.api.tests;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.util.List;

import net.obveno.api.client.VZRpcClient;
import net.obveno.api.client.exceptions.RpcException;
import net.obveno.api.client.exceptions.VZServerException;
import net.obveno.api.client.response.Comments;
import net.obveno.api.client.response.Feed;
import net.obveno.api.client.response.UserProfile;
import net.obveno.api.client.response.VZCommonResponse;
import net.obveno.api.requests.auth.ResetRequest;
import net.obveno.api.requests.birthday.BirthdayListRequest;
import net.obveno.api.requests.comments.CommentsAddRequest;
import net.obveno.api.requests.comments.CommentsGetRequest;
import net.obveno.api.requests.comments.CommentsListRequest;
import net.obveno.api.requests.feed.FeedAddStatusUpdateRequest;
import net.obveno.api.requests.feed.FeedDeleteRequest;
import net.obveno.api.requests.feed.FeedGetRequest;
import net.obveno.api.requests.feed.FeedListRequest;
import net.obveno.api.requests.friends.FriendsListRequest;
import net.obveno.api.requests.gruscheln.GruschelnDeleteAllRequest;
import net.obveno.api.requests.gruscheln.GruschelnDeleteRequest;
import net.obveno.api.requests.gruscheln.GruschelnDoRequest;
import net.obveno.api.requests.gruscheln.GruschelnListRequest;
import net.obveno.api.requests.messages.MessagesDeleteInboxRequest;
import net.obveno.api.requests.messages.MessagesDeleteOutboxRequest;
import net.obveno.api.requests.messages.MessagesInboxListRequest;
import net.obveno.api.requests.messages.MessagesInboxRequest;
import net.obveno.api.requests.messages.MessagesNewRequest;
import net.obveno.api.requests.messages.MessagesOutboxListRequest;
import net.obveno.api.requests.messages.MessagesOutboxRequest;
import net.obveno.api.requests.messages.MessagesWriteRequest;
import net.obveno.api.requests.photos.PhotosAddPhotoRequest;
import net.obveno.api.requests.photos.PhotosAlbumPhotosRequest;
import net.obveno.api.requests.photos.PhotosMobileAlbumRequest;
import net.obveno.api.requests.photos.PhotosUserAlbumsRequest;
import net.obveno.api.requests.photos.PhotosUserTagsRequest;
import net.obveno.api.requests.pinboard.PinboardDeleteEntryRequest;
import net.obveno.api.requests.pinboard.PinboardEntriesRequest;
import net.obveno.api.requests.pinboard.PinboardEntryRequest;
import net.obveno.api.requests.signed.SignedMappingsGetRequest;
import net.obveno.api.requests.signed.SignedUserGetRequest;
import net.obveno.api.requests.user.UserGetRequest;
import net.obveno.api.requests.visitors.VisitorsListRequest;

import org.json.JSONException;

public class SimpleVZClient {
	/**
	 * The single client that every method sends through; it is assigned only in the constructor,
	 * so all requests share whatever session state it holds after login.
	 */
	private VZRpcClient vzRpcClient;

	/**
	 * Hands out the same shared instance rather than a new one, so requests a caller sends
	 * directly go through the same client and session as this class's methods.
	 */
	public VZRpcClient getVzRpcClient() {
		return vzRpcClient;
	}

	/**
	 * Create new VZClient from VZServerConfig
	 */
	public SimpleVZClient(VZServerConfig config)
			throws NoSuchAlgorithmException {
		// Passes both the plain and the SSL URL along with the consumer key and secret; the client
		// is created eagerly, so a bad config surfaces here rather than on the first request.
		this.vzRpcClient = new VZRpcClient(config.getUrl(), config.getUrlSSL(),
				config.getConsumerKey(), config.getConsumerSecret());

	}

	/**
	 * Authenticates through the shared client and reads the access token and secret from the first
	 * item of the response array; neither value is stored in this class.
	 */
	public void login(String email, String password)
			throws UnsupportedEncodingException, RpcException,
			VZServerException, JSONException, NoSuchAlgorithmException {
		System.out.println("\n=== AUTHENTICATION ===");
		// authenticate user
		VZCommonResponse access = vzRpcClient.authenticate(email, password);
		// now fetch the RPC access token and secret
		String token = access.getArrayItemValue(0, "token");
		// The printout reports only whether each lookup returned a non-null value, so a response
		// missing either key shows false instead of failing here.
		String secret = access.getArrayItemValue(0, "secret");
		// credentials themselves are not printed
		System.out.println("Access Token received: " + (token != null)
				+ ", Access Token Secret received: " + (secret != null));
	}

	/**
	 * Reads the server's simple result as an int and reports it as the count of new messages.
	 */
	public void messagesNew() throws RpcException, VZServerException,
			JSONException {
		System.out.println("\n=== MESSAGES, NEW ===");
		MessagesNewRequest req = new MessagesNewRequest();
		VZCommonResponse result = vzRpcClient.invokeSync(req);
		System.out.println("You have "
				+ result.getSimpleResultAsInt() + " new messages");
	}

	/**
	 * Sends a new message to the given recipients; the printout is driven only by the boolean
	 * simple result, so a false result is reported but not thrown.
	 */
	public void messagesWrite(List<String> rcpts, String subject, String body)
			throws RpcException, VZServerException, JSONException {
		System.out.println("\n=== MESSAGES, WRITE ===");
		MessagesWriteRequest req = new MessagesWriteRequest(rcpts, subject,
				body);
		VZCommonResponse result = vzRpcClient.invokeSync(req);
		System.out.println("Message "
				+ (result.getSimpleResultAsBoolean() ? "sent!" : "NOT sent! "));
	}

	/**
	 * Same as the three-argument overload, but also forwards replyMessageId to the request; the
	 * response is handled the same way.
	 */
	public void messagesWrite(List<String> rcpts, String subject, String body,
			int replyMessageId) throws RpcException, VZServerException,
			JSONException {
		System.out.println("\n=== MESSAGES, WRITE ===");
		MessagesWriteRequest req = new MessagesWriteRequest(rcpts, subject,
				body, replyMessageId);
		VZCommonResponse result = vzRpcClient.invokeSync(req);
		System.out.println("Message "
				+ (result.getSimpleResultAsBoolean() ? "sent!" : "NOT sent! "));
	}

	/**
	 * Fetches up to count inbox messages and prints both the loaded count and the server's total;
	 * the summary is printed before the limit check, so it still appears when the check fails.
	 */
	public VZCommonResponse messagesInboxList(int count) throws RpcException,
			VZServerException {
		System.out.println("\n=== MESSAGES, INBOXLIST ===");
		MessagesInboxListRequest req = new MessagesInboxListRequest(count);
		VZCommonResponse result = vzRpcClient.invokeSync(req);
		int messages = result.getCount();
		System.out.println(messages + " messages loaded from inbox; "
				+ result.getTotal() + " total.");
		// sanity check for result set not bigger than requested
		if (messages > count) {
			throw new IllegalStateException(
					"MessageInboxList: server returned more messages ("
							+ messages + ") than requested (" + count + ")");
		}
		return result;
	}

	/**
	 * Paged variant: offset is forwarded with the limit, and only the page count is compared with
	 * count; the total is not printed here.
	 */
	public VZCommonResponse messagesInboxList(int count, int offset)
			throws RpcException, VZServerException {
		System.out.println("\n=== MESSAGES, INBOXLIST ===");
		MessagesInboxListRequest req = new MessagesInboxListRequest(count,
				offset);
		VZCommonResponse result = vzRpcClient.invokeSync(req);
		int messages = result.getCount();
		System.out.println(messages + " messages in inbox (starting from "
				+ offset + ")");
		// sanity check for result set not bigger than requested
		if (messages > count) {
			throw new IllegalStateException(
					"MessageInboxList: server returned more messages ("
							+ messages + ") than requested (" + count + ")");
		}
		return result;
	}

	public void messagesInbox(int messageID) throws RpcException,
			VZServerException {
		System.out.println("\n=== MESSAGES, INBOX ===");
		MessagesInboxRequest req = new MessagesInboxRequest(messageID);
		VZCommonResponse result = vzRpcClient.invokeSync(req);
		// A message counts as existing when the response holds at least one item; none of the
		// message content is printed.
		boolean exists = (result.getCount() != 0);
		System.out.println("Message " + messageID
				+ (exists ? " retrieved." : " does not exist."));
	}

	public void messagesDeleteInbox(int messageID) throws RpcException,
			VZServerException, JSONException {
		System.out.println("\n=== MESSAGES, INBOXDELETEMESSAGE ===");
		MessagesDeleteInboxRequest req = new MessagesDeleteInboxRequest(
				messageID);
		VZCommonResponse result = vzRpcClient.invokeSync(req);
		// Deletion success comes from the boolean simple result; a false result is only reported,
		// not thrown.
		boolean success = result.getSimpleResultAsBoolean();
		System.out.println("Message " + messageID
				+ (success ? " deleted." : " not deleted."));
	}

	/**
	 * Unlike the inbox list, prints the raw values of the response along with the count before
	 * applying the same check against limit.
	 */
	public VZCommonResponse messagesOutboxList(int limit) throws RpcException,
			VZServerException {
		System.out.println("\n=== MESSAGES, OUTBOXLIST ===");
		MessagesOutboxListRequest req = new MessagesOutboxListRequest(limit);
		VZCommonResponse result = vzRpcClient.invokeSync(req);
		int messages = result.getCount();
		System.out
				.println(messages + " messages in outbox: " + result.getValues());
		// sanity check for result set not bigger than requested
		if (messages > limit) {
			throw new IllegalStateException(
					"MessageOutboxList: server returned more messages ("
							+ messages + ") than requested (" + limit + ")");
		}
		return result;
	}

	/**
	 * Paged variant that returns nothing, unlike the single-argument overload, so callers get only
	 * the printout and the limit check.
	 */
	public void messagesOutboxList(int limit, int offset) throws RpcException,
			VZServerException {
		System.out.println("\n=== MESSAGES, OUTBOXLIST ===");
		MessagesOutboxListRequest req = new MessagesOutboxListRequest(limit,
				offset);
		VZCommonResponse result = vzRpcClient.invokeSync(req);
		int messages = result.getCount();
		System.out.println(messages + " messages in outbox (starting from "
				+ offset + ")");
		// sanity check for result set not bigger than requested
		if (messages > limit) {
			throw new IllegalStateException(
					"MessageOutboxList: server returned more messages ("
							+ messages + ") than requested (" + limit + ")");
		}
	}

	public void messagesOutbox(int messageID) throws RpcException,
			VZServerException, JSONException {
		System.out.println("\n=== MESSAGES, OUTBOX ===");
		MessagesOutboxRequest req = new MessagesOutboxRequest(messageID);
		VZCommonResponse result = vzRpcClient.invokeSync(req);
		// getJSONObject(0) sits inside the true branch of the conditional, so it runs only when
		// the count is nonzero and never indexes into an empty result.
		boolean exists = (result.getCount() != 0);
		System.out
				.println("Message "
						+ messageID
						+ (exists ? " retrieved: "
								+ result.getValues().getJSONObject(0)
										.toString() : " does not exist."));
	}

	public void messagesDeleteOutbox(int messageID) throws RpcException,
			VZServerException, JSONException {
		System.out.println("\n=== MESSAGES, OUTBOXDELETEMESSAGE ===");
		MessagesDeleteOutboxRequest req = new MessagesDeleteOutboxRequest(
				messageID);
		VZCommonResponse result = vzRpcClient.invokeSync(req);
		boolean success = result.getSimpleResultAsBoolean();
		// Same pattern as the inbox delete: the boolean simple result decides which message is
		// printed.
		System.out.println("Message " + messageID
				+ (success ? " deleted." : " not deleted."));
	}

	/**
	 * No limit is sent with this request, so there is nothing to check the visitor count against.
	 */
	public void visitorsList() throws RpcException, VZServerException {
		System.out.println("\n=== VISITORS, LIST ===");
		VisitorsListRequest req = new VisitorsListRequest();
		VZCommonResponse result = vzRpcClient.invokeSync(req);
		int visitors = result.getCount();
		System.out.println(visitors + " visitors");
	}

	/**
	 * Lists up to limit friends of userID and throws when the reported friend count exceeds limit;
	 * no response is returned.
	 */
	public void friendsList(String userID, int limit) throws RpcException,
			VZServerException {
		System.out.println("\n=== FRIENDS, LIST ===");
		FriendsListRequest req = new FriendsListRequest(userID, limit);
		VZCommonResponse result = vzRpcClient.invokeSync(req);
		int friends = result.getCount();
		System.out.println(friends + " friends");
		if (friends > limit) {
			throw new IllegalStateException(
					"FriendsList: server returned more friends (" + friends
							+ ") than requested (" + limit + ")");
		}
	}

	/**
	 * Paged variant that forwards offset as well; the check is still against limit alone, since
	 * offset only moves the start of the page.
	 */
	public void friendsList(String userID, int limit, int offset)
			throws RpcException, VZServerException {
		System.out.println("\n=== FRIENDS, LIST ===");
		FriendsListRequest req = new FriendsListRequest(userID, limit, offset);
		VZCommonResponse result = vzRpcClient.invokeSync(req);
		int friends = result.getCount();
		System.out.println(friends + " friends, starting from " + offset);
		if (friends > limit) {
			throw new IllegalStateException(
					"FriendsList: server returned more friends (" + friends
							+ ") than requested (" + limit + ")");
		}
	}

	/**
	 * Only the count of the response is used; the individual entries are not printed.
	 */
	public void gruschelnList() throws RpcException, VZServerException {
		System.out.println("\n=== GRUSCHELN, LIST ===");
		GruschelnListRequest req = new GruschelnListRequest();
		VZCommonResponse result = vzRpcClient.invokeSync(req);
		int gruschlers = result.getCount();
		System.out.println(gruschlers + " people have gruschled you recently");
	}

	/**
	 * Sends the request for the given user and prints a message chosen by the boolean simple
	 * result.
	 */
	public void gruschelnDo(String userID) throws RpcException,
			VZServerException, JSONException {
		System.out.println("\n=== GRUSCHELN, DO ===");
		GruschelnDoRequest req = new GruschelnDoRequest(userID);
		VZCommonResponse result = vzRpcClient.invokeSync(req);
		boolean success = result.getSimpleResultAsBoolean();
		System.out.println((success ? userID + " gegruschelt"
				: "gruscheln failed for user " + userID));
	}

	/**
	 * Cancels one entry for userID and reports the boolean simple result.
	 */
	public void gruschelnDelete(String userID) throws RpcException,
			VZServerException, JSONException {
		System.out.println("\n=== GRUSCHELN, DELETE ===");
		GruschelnDeleteRequest req = new GruschelnDeleteRequest(userID);
		VZCommonResponse result = vzRpcClient.invokeSync(req);
		boolean success = result.getSimpleResultAsBoolean();
		System.out.println("gruscheln from " + userID
				+ (success ? " cancelled" : " NOT cancelled"));
	}

	/**
	 * Takes no user id and reports a single boolean for all entries at once.
	 */
	public void gruschelnDeleteAll() throws RpcException, VZServerException,
			JSONException {
		System.out.println("\n=== GRUSCHELN, DELETE ALL ===");
		GruschelnDeleteAllRequest req = new GruschelnDeleteAllRequest();
		VZCommonResponse result = vzRpcClient.invokeSync(req);
		boolean success = result.getSimpleResultAsBoolean();
		System.out.println("All gruschels " + (success ? " cancelled" : " NOT cancelled"));
	}

	/**
	 * Lists up to limit photo albums of userID and throws when the reported count exceeds limit.
	 */
	public void photosUserAlbums(String userID, int limit) throws RpcException,
			VZServerException {
		System.out.println("\n=== PHOTOS, USER ALBUMS ===");
		PhotosUserAlbumsRequest req = new PhotosUserAlbumsRequest(userID, limit);
		VZCommonResponse result = vzRpcClient.invokeSync(req);
		int count = result.getCount();
		System.out.println(count + " photo albums for user " + userID);
		if (count > limit) {
			throw new IllegalStateException(
					"PhotosUserAlbums: server returned more photo albums ("
							+ count + ") than requested (" + limit + ")");
		}
	}

	public void photosUserAlbums(String userID, int limit, int offset)
			throws RpcException, VZServerException {
		System.out.println("\n=== PHOTOS, USER ALBUMS ===");
		PhotosUserAlbumsRequest req = new PhotosUserAlbumsRequest(userID,
				limit, offset);
		VZCommonResponse result = vzRpcClient.invokeSync(req);
		int count = result.getCount();
		System.out.println(count + " photo albums for user " + userID
				+ ", starting from " + offset);
		// The error message puts the reported count next to the actual length of the values array,
		// so a mismatch between the two is visible when the check fails.
		if (count > limit) {
			throw new IllegalStateException(
					"PhotosUserAlbums: server returned more photo albums (count="
							+ count + ", actual="
							+ result.getValues().length() + ") than requested ("
							+ limit + ")");
		}
	}

	/**
	 * Lists up to limit photos of albumID; on failure the message shows both the reported count
	 * and the values length.
	 */
	public void photosAlbumPhotos(String albumID, int limit)
			throws RpcException, VZServerException {
		System.out.println("\n=== PHOTOS, ALBUM PHOTOS ===");
		PhotosAlbumPhotosRequest req = new PhotosAlbumPhotosRequest(albumID,
				limit);
		VZCommonResponse result = vzRpcClient.invokeSync(req);
		int count = result.getCount();
		System.out.println(count + " photos for album " + albumID);
		if (count > limit) {
			throw new IllegalStateException(
					"PhotosAlbumsPhotos: server returned more photos (count="
							+ count + ", actual="
							+ result.getValues().length() + ") than requested ("
							+ limit + ")");
		}
	}

	/**
	 * Paged variant; its error message shows only the reported count, not the values length.
	 */
	public void photosAlbumPhotos(String albumID, int limit, int offset)
			throws RpcException, VZServerException {
		System.out.println("\n=== PHOTOS, ALBUM PHOTOS ===");
		PhotosAlbumPhotosRequest req = new PhotosAlbumPhotosRequest(albumID,
				limit, offset);
		VZCommonResponse result = vzRpcClient.invokeSync(req);
		int count = result.getCount();
		System.out.println(count + " photos for album " + albumID
				+ ", starting from " + offset);
		if (count > limit) {
			throw new IllegalStateException(
					"PhotosAlbumsPhotos: server returned more photos (" + count
							+ ") than requested (" + limit + ")");
		}
	}

	/**
	 * Lists up to limit photo tags of userID and applies the same count-against-limit check.
	 */
	public void photoUserTags(String userID, int limit) throws RpcException,
			VZServerException {
		System.out.println("\n=== PHOTOS, USER TAGS ===");
		PhotosUserTagsRequest req = new PhotosUserTagsRequest(userID, limit);
		VZCommonResponse result = vzRpcClient.invokeSync(req);
		int count = result.getCount();
		System.out.println(count + " user tags for user " + userID);
		if (count > limit) {
			throw new IllegalStateException(
					"PhotoUserTags: server returned more tags (" + count
							+ ") than requested (" + limit + ")");
		}
	}

	/**
	 * Paged variant of the tag listing, with offset added to the request and to the printout.
	 */
	public void photoUserTags(String userID, int limit, int offset)
			throws RpcException, VZServerException {
		System.out.println("\n=== PHOTOS, USER TAGS ===");
		PhotosUserTagsRequest req = new PhotosUserTagsRequest(userID, limit,
				offset);
		VZCommonResponse result = vzRpcClient.invokeSync(req);
		int count = result.getCount();
		System.out.println(count + " user tags for user " + userID
				+ ", starting from " + offset);
		if (count > limit) {
			throw new IllegalStateException(
					"PhotoUserTags: server returned more tags (" + count
							+ ") than requested (" + limit + ")");
		}
	}

	/**
	 * Uses the no-argument constructor and reads the album id back as a string simple result.
	 */
	public String photosGetMobileAlbumId() throws RpcException,
			VZServerException, JSONException {
		System.out.println("\n=== PHOTOS, MOBILE ALBUM ===");
		PhotosMobileAlbumRequest req = new PhotosMobileAlbumRequest();
		String albumID = vzRpcClient.invokeSync(req).getSimpleResultAsString();
		System.out.println("Got Mobile Album Id " + albumID);
		return albumID;
	}

	/**
	 * Differs from photosGetMobileAlbumId only in passing an int to the request constructor; the
	 * id is read back the same way.
	 */
	public String photosCreateMobileAlbumId() throws RpcException,
			VZServerException, JSONException {
		System.out.println("\n=== PHOTOS, CREATE MOBILE ALBUM ===");
		int visibility = 0;
		PhotosMobileAlbumRequest req = new PhotosMobileAlbumRequest(visibility);
		String albumID = vzRpcClient.invokeSync(req).getSimpleResultAsString();
		System.out.println("Got Mobile Album Id " + albumID);
		return albumID;
	}

	public void photosAddPhoto(String albumID, String photoTitle,
			final byte[] rawPhoto) throws RpcException, VZServerException {

		System.out.println("\n=== PHOTOS, ADD PHOTO TO ALBUM ===");
		// The anonymous subclass supplies the photo body: when the request's writePhotoToStream is
		// invoked, it writes the caller's byte array to the given stream as is. The parameter is
		// final so the inner class can capture it.
		PhotosAddPhotoRequest req = new PhotosAddPhotoRequest(albumID,
				photoTitle) {
			@Override
			public void writePhotoToStream(OutputStream outStream)
					throws IOException {
				outStream.write(rawPhoto);
			}
		};

		// The upload result is printed as the boolean simple result and is not returned.
		VZCommonResponse result = vzRpcClient.invokeSync(req);
		System.out.println("Uploaded photo with result: "
				+ result.getSimpleResultAsBoolean());
	}

	public UserProfile getProfileData(String userID) throws RpcException,
			VZServerException {
		System.out.println("\n=== USER, GET ===");
		UserGetRequest req = new UserGetRequest(userID);
		// The cast throws ClassCastException if invokeSync does not return a UserProfile for this
		// request.
		UserProfile result = (UserProfile) vzRpcClient.invokeSync(req);
		System.out.println("Got profile data: " + result);
		return result;
	}

	/**
	 * Fetches up to limit pinboard entries of userID, prints them, and returns the response only
	 * when the reported count is within limit.
	 */
	public VZCommonResponse pinboardEntries(String userID, int limit)
			throws RpcException, VZServerException {
		System.out.println("\n=== PINBOARD, ENTRIES ===");
		PinboardEntriesRequest req = new PinboardEntriesRequest(userID, limit);
		VZCommonResponse result = vzRpcClient.invokeSync(req);
		int count = result.getCount();
		System.out.println("Got " + count + " Pinboard Entries: "
				+ result.getValues().toString());
		if (count > limit) {
			throw new IllegalStateException(
					"Server returned more pinboard entries (" + count
							+ ") than requested (" + limit + ")");
		}
		return result;
	}

	/**
	 * Paged variant with the same printout, limit check and return value, with offset added to the
	 * request.
	 */
	public VZCommonResponse pinboardEntries(String userID, int limit, int offset)
			throws RpcException, VZServerException {
		System.out.println("\n=== PINBOARD, ENTRIES ===");
		PinboardEntriesRequest req = new PinboardEntriesRequest(userID, limit,
				offset);
		VZCommonResponse result = vzRpcClient.invokeSync(req);
		int count = result.getCount();
		System.out.println("Got " + count + " Pinboard Entries: "
				+ result.getValues().toString());
		if (count > limit) {
			throw new IllegalStateException(
					"Server returned more pinboard entries (" + count
							+ ") than requested (" + limit + ")");
		}
		return result;
	}

	/**
	 * The message is built from an empty string or "NOT " so that one sentence covers both
	 * outcomes of the boolean simple result.
	 */
	public void pinboardDeleteEntry(String userID, int entryID)
			throws RpcException, VZServerException {
		System.out.println("\n=== PINBOARD, DELETE ENTRY ===");
		PinboardDeleteEntryRequest req = new PinboardDeleteEntryRequest(userID,
				entryID);
		VZCommonResponse result = vzRpcClient.invokeSync(req);
		System.out.println("Pinboard entry " + entryID + " of user " + userID
				+ " was "
				+ (result.getSimpleResultAsBoolean() ? "" : "NOT ") + "deleted.");
	}

	/**
	 * Returns the boolean simple result as well as printing it, so a caller can assert that the
	 * entry was added.
	 */
	public boolean pinboardEntry(String userID, String content)
			throws RpcException, VZServerException {
		System.out.println("\n=== PINBOARD, ENTRY ===");
		PinboardEntryRequest req = new PinboardEntryRequest(userID, content);
		VZCommonResponse result = vzRpcClient.invokeSync(req);
		boolean ok = result.getSimpleResultAsBoolean();
		System.out.println("Pinboard entry " + (ok ? "" : "NOT ") + "added");
		return ok;
	}

	/**
	 * Prints the raw values of the response; nothing is checked or returned.
	 */
	public void birthdaysList() throws RpcException, VZServerException {
		System.out.println("\n=== BIRTHDAY / GETLIST ===");
		BirthdayListRequest req = new BirthdayListRequest();
		VZCommonResponse result = vzRpcClient.invokeSync(req);
		System.out.println("Next Birthdays: " + result.getValues().toString());
	}

	/**
	 * No cast is needed here, unlike getProfileData, because invokeSync's return value for this
	 * request is already assignable to Feed.
	 */
	public Feed feedGetList(String ownerId) throws RpcException,
			VZServerException {
		System.out.println("\n=== FEED / GETLIST ===");
		Feed result = vzRpcClient.invokeSync(new FeedListRequest(ownerId));
		System.out.println("Got feed: " + result.toString());
		return result;
	}

	/**
	 * Forwards limit, newerThan and olderThan to the request unchanged; this method does not
	 * validate them.
	 */
	public Feed feedGetList(String ownerId, int limit, long newerThan,
			long olderThan) throws RpcException, VZServerException {
		System.out.println("\n=== FEED / GETLIST ===");
		Feed result = vzRpcClient.invokeSync(new FeedListRequest(
				ownerId, limit, newerThan, olderThan));
		System.out.println("Got feed: " + result.toString());
		return result;
	}

	/**
	 * Fetches a single feed item by owner and item id; the result is still typed as Feed.
	 */
	public Feed feedGet(String ownerId, String itemId) throws RpcException,
			VZServerException {
		System.out.println("\n=== FEED / GET ===");
		Feed result = vzRpcClient.invokeSync(new FeedGetRequest(ownerId,
				itemId));
		System.out.println("Got single feed: " + result.toString());
		return result;
	}

	/**
	 * The two boolean request arguments are fixed to false, so callers of this method cannot set
	 * them.
	 */
	public Feed feedAdd(String ownerId, String text, String signedObjects,
			String signedMapping) throws RpcException, VZServerException {
		System.out.println("\n=== FEED / ADD ===");
		Feed result = vzRpcClient
				.invokeSync(new FeedAddStatusUpdateRequest(ownerId, text, false,
						false, signedObjects, signedMapping));
		System.out.println("Feed: " + result.toString());
		return result;
	}

	public void feedDelete(String ownerId, String itemId) throws RpcException,
			VZServerException {
		System.out.println("\n=== FEED / DELETE ===");
		// The response is discarded; "Feed deleted." is printed whenever invokeSync returns
		// without throwing, not based on any result flag.
		vzRpcClient.invokeSync(new FeedDeleteRequest(ownerId, itemId));
		System.out.println("Feed deleted.");
	}

	/**
	 * Forwards the signed objects and mapping strings with the parent guid unchanged and returns
	 * the Comments response.
	 */
	public Comments commentsGet(String parentGuid, String signedObjects,
			String signedMapping) throws RpcException, VZServerException {
		System.out.println("\n=== COMMENTS / GET  ===");
		Comments result = vzRpcClient
				.invokeSync(new CommentsGetRequest(parentGuid, signedObjects,
						signedMapping));
		System.out.println("Comments: " + result.toString());
		return result;
	}

	/**
	 * Pages comments by start and limit; unlike the list methods above, no count is checked
	 * against limit.
	 */
	public Comments commentsGetList(int start, int limit,
			String signedObjects, String signedMapping) throws RpcException,
			VZServerException {
		System.out.println("\n=== COMMENTS / GET LIST ===");
		Comments result = vzRpcClient
				.invokeSync(new CommentsListRequest(start, limit,
						signedObjects, signedMapping));
		System.out.println("Comments: " + result.toString());
		return result;
	}

	public void commentsAdd(String commentedKey, String comment,
			String signedObjects, String signedMapping) throws RpcException,
			VZServerException {
		System.out.println("\n=== COMMENTS / ADD ===");
		// As with feedDelete, the response is ignored and success is assumed when invokeSync does
		// not throw.
		vzRpcClient.invokeSync(new CommentsAddRequest(commentedKey, comment,
				signedObjects, signedMapping));
		System.out.println("Comment created");

	}

	/**
	 * Fetches and prints the signed user object, returning the raw response.
	 */
	public VZCommonResponse signedObjectUserGet() throws RpcException,
			VZServerException {
		System.out.println("\n=== SIGNED OBJECT USER / GET ===");
		VZCommonResponse result = vzRpcClient
				.invokeSync(new SignedUserGetRequest());
		System.out.println("Signed user object: " + result.toString());
		return result;
	}

	/**
	 * Unlike signedObjectUserGet, the response is returned without being printed.
	 */
	public VZCommonResponse signedObjectMappingsGet() throws RpcException,
			VZServerException {
		System.out.println("\n=== SIGNED OBJECT MAPPINGS / GET ===");
		VZCommonResponse result = vzRpcClient
				.invokeSync(new SignedMappingsGetRequest());
		return result;
	}

	/**
	 * Sends a reset request; success here comes from isSuccess on the response, not from the
	 * boolean simple result used elsewhere.
	 */
	public void logout() throws RpcException, VZServerException {
		System.out.println("\n=== AUTH / RESET ===");
		VZCommonResponse result = vzRpcClient.invokeSync(new ResetRequest());
		boolean success = result.isSuccess();
		System.out.println("Logout " + (success ? "ok" : "failed"));
	}

}
