package net.obveno.android.rpc;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Handler;

import java.io.IOException;
import java.io.OutputStream;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.List;

import net.obveno.android.R;
import net.obveno.android.controllers.ExceptionController;
import net.obveno.android.model.Pair;
import net.obveno.android.tools.Settings;
import net.obveno.android.tools.StyledResources;
import net.obveno.android.tools.Utils;
import net.obveno.api.client.VZRpcCallback;
import net.obveno.api.client.VZRpcClient;
import net.obveno.api.client.exceptions.RpcException;
import net.obveno.api.client.exceptions.VZServerException;
import net.obveno.api.client.response.Comments;
import net.obveno.api.client.response.Feed;
import net.obveno.api.client.response.VZCommonResponse;
import net.obveno.api.requests.VZApiRequest;
import net.obveno.api.requests.adition.AditionTargetingRequest;
import net.obveno.api.requests.auth.ResetRequest;
import net.obveno.api.requests.birthday.BirthdayListRequest;
import net.obveno.api.requests.comments.CommentsAddRequest;
import net.obveno.api.requests.comments.CommentsGetRequest;
import net.obveno.api.requests.comments.CommentsListRequest;
import net.obveno.api.requests.feed.FeedAddStatusUpdateRequest;
import net.obveno.api.requests.feed.FeedDeleteRequest;
import net.obveno.api.requests.feed.FeedGetRequest;
import net.obveno.api.requests.feed.FeedListRequest;
import net.obveno.api.requests.friends.FriendsInvitationsRequest;
import net.obveno.api.requests.friends.FriendsListRequest;
import net.obveno.api.requests.friends.InvitationConfirmRequest;
import net.obveno.api.requests.friends.InvitationDeclineRequest;
import net.obveno.api.requests.friends.SearchFriendsRequest;
import net.obveno.api.requests.friends.SendInvitationRequest;
import net.obveno.api.requests.friendticker.AdVcardRequest;
import net.obveno.api.requests.friendticker.AuthorizeConsumerRequest;
import net.obveno.api.requests.friendticker.GenerateAuthcodeRequest;
import net.obveno.api.requests.friendticker.GrantFieldPermissionsRequest;
import net.obveno.api.requests.gruscheln.GruschelnDeleteRequest;
import net.obveno.api.requests.gruscheln.GruschelnDoRequest;
import net.obveno.api.requests.gruscheln.GruschelnListRequest;
import net.obveno.api.requests.messages.MessagesDeleteInboxRequest;
import net.obveno.api.requests.messages.MessagesDeleteOutboxRequest;
import net.obveno.api.requests.messages.MessagesInboxListRequest;
import net.obveno.api.requests.messages.MessagesInboxRequest;
import net.obveno.api.requests.messages.MessagesNewRequest;
import net.obveno.api.requests.messages.MessagesOutboxListRequest;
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
import net.obveno.api.requests.whitelist.OEmbedRequest;
import net.obveno.api.requests.whitelist.OEmbedWhiteListRequest;
import net.obveno.api.tools.Tools;

/**
 * VZApiClient implements a framework for requests to the SchuelerVZ-API As it designates an abstraction layer above the
 * VZRpcClient it enables the following features:
 * 
 * <ul>
 * <li>requests queuing, only one request may be running at a time</li>
 * <li>method preprocessor to modify responses before resolving the callback</li>
 * <li>automatically run callbacks on the UI Thread</li>
 * </ul>
 */
public class VZApiClient {

	/**
	 * Tag for log messages.
	 */
	private static final String TAG = "VZApiClient";

	/**
	 * The lifetime of the access token in seconds.
	 */
	public static final int SESSION_LIFETIME_IN_SECONDS = 24 * 60 * 60;

	/**
	 * Shared client for the whole app. It is replaced whenever the selected network changes, so
	 * callers should not hold on to an old reference across a network switch.
	 */
	private static VZApiClient instance;

	/**
	 * Always the application context, as passed in by createInstance. This avoids keeping an
	 * Activity alive through the static instance.
	 */
	private Context context;

	/**
	 * Network from Schuelervz/Obveno/Meinvz
	 */
	private int network;

	/**
	 * Consumer secret of the API client
	 */
	private String consumerSecret;

	/**
	 * The VZRpcClient instance associated with this VZApiClient.
	 */
	private VZRpcClient client;

	/**
	 * Bound to the Looper of the thread that first builds an instance. Callbacks posted through it
	 * run on that thread, so the first getInstance call should happen on the UI thread.
	 */
	private Handler handler = new Handler();

	/**
	 * Gives access to the ApiClient.
	 * 
	 * @param context
	 * @return
	 */
	public static VZApiClient getInstance(Context context) {
		// The first call builds the client. Later calls reuse it unless the network from the
		// styled resources differs from the one it was built for.
		if (instance == null) {
			// Uses the application context so the singleton never holds a reference to a
			// short-lived Activity context.
			instance = createInstance(context.getApplicationContext());
		} else {
			// Only used to read the currently selected network for the comparison below.
			StyledResources sr = new StyledResources(context);

			/*
			 * recreate instance if network does not match in case network latest selected was set through prefs
			 */
			if (instance.network != sr.getNetwork()) {
				// Builds a new client with URLs, consumer key and secret for the new network.
				// Requests already handed to the old client keep using the old one.
				instance = createInstance(context.getApplicationContext());
			}
		}
		// May be null if createInstance failed. Callers get null rather than an exception in that
		// case.
		return instance;
	}

	/**
	 * Turns constructor failures into a null result after reporting them to ExceptionController.
	 * Both caught exceptions mean the app's configuration or runtime is unusable, not that the
	 * request failed.
	 */
	private static VZApiClient createInstance(Context context) {
		// Stays null if either catch branch runs.
		VZApiClient apiClient = null;
		try {
			apiClient = new VZApiClient(context);
		} catch (NoSuchAlgorithmException e) {
			// A missing algorithm is reported as a design error and is not rethrown.
			ExceptionController.handleDesignException(context, e);
		} catch (Resources.NotFoundException e) {
			// A missing config string resource, such as the platform URL or consumer key, ends up
			// here.
			ExceptionController.handleDesignException(context, e);
		}
		return apiClient;
	}

	/**
	 * Creates a new API client instance.
	 * 
	 * @param context
	 *            The context to access resources.
	 * @throws NoSuchAlgorithmException
	 *             Thrown if a particular {@code java.security.NoSuchAlgorithm} algorithm is requested but not
	 *             available in the environment.
	 * @throws Resources.NotFoundException
	 */
	public VZApiClient(Context context) throws NoSuchAlgorithmException, Resources.NotFoundException {
		// Resolves network-specific config strings, so the URLs, key and secret all belong to the
		// same network as the stored network value.
		StyledResources sr = new StyledResources(context);

		// The context is kept for request handlers and preprocessors such as
		// BirthdaysPreprocessor.
		this.context = context;
		// Recorded so getInstance can detect a later network change.
		this.network = sr.getNetwork();
		// Kept in a field as well as passed to VZRpcClient.
		this.consumerSecret = sr.getString("config_consumer_secret");

		// init client without token and secret. will be added for authenticated users.
		client = new VZRpcClient(sr.getString("config_platform_url"), sr.getString("config_platform_url_ssl"),
				sr.getString("config_consumer_key"), consumerSecret);

		// set user agent of VZRpcClient
		this.client.setUserAgent(String.format(context.getResources().getString(R.string.config_user_agent),
				Utils.getVersion(context)));

		// set access token and secret if possible
		Pair<String, String> access = new Settings(context).getAccessTokenAndSecret();
		// Nothing stored means the user is not logged in. The client then stays without a token
		// until authentication sets one.
		if (access != null) {
			// Value1 is the token and Value2 is its secret, in the order setAuthToken expects.
			this.client.setAuthToken(access.getValue1(), access.getValue2());
		}
	}

	/**
	 * Performs a request with no method preprocessor.
	 * 
	 * @param request
	 * @param callback
	 */
	public <T> void performRequest(VZApiRequest<T> request, VZRpcCallback<T> callback) {
		// A null preprocessor means the result reaches the callback unchanged.
		performRequest(request, callback, null);
	}

	/**
	 * Performs an API request. The preprocessor may modify the result to fit extended requirements. Example:
	 * getVisitors() needs not only to receive a list of visitors, it also needs to fill the fullName field. As this
	 * would lead to double code in different activities, the name fields can be merged in the VZApiClient, triggered by
	 * a preprocessor which takes the visitors result and adding the fullName field.
	 * 
	 * @param request
	 * @param callback
	 * @param preprocessor
	 */
	public <T> void performRequest(VZApiRequest<T> request, VZRpcCallback<T> callback,
			ResultPreprocessor<T> preprocessor) {
		(new ApiRequestHandler<T>(context, client, callback, request, preprocessor, true)).performRequest();
	}

	/**
	 * Performs a non-queued request to the API. Try never to use that methode. But use queing method everytime from
	 * call.
	 * 
	 * @param <T>
	 * @param request
	 * @param callback
	 * @param preprocessor
	 */
	public <T> void performUnqueuedRequest(VZApiRequest<T> request, VZRpcCallback<T> callback,
			ResultPreprocessor<T> preprocessor) {
		(new ApiRequestHandler<T>(context, client, callback, request, preprocessor, false)).performRequest();
	}

	/**
	 * Authenticates user with the given credentials and invoke callback with response.
	 * 
	 * @param email
	 * @param password
	 * @param callback
	 */
	public void authenticate(String email, String password, final VZRpcCallback<VZCommonResponse> callback) {
		// Calls the RPC client directly instead of going through ApiRequestHandler, so it is not
		// queued and has no preprocessor. Each outcome is re-posted to the handler so the caller's
		// callback runs on the handler's thread.
		client.authenticateAsync(email, password, new VZRpcCallback<VZCommonResponse>() {

			// The exception is captured as final so the posted Runnable can deliver it later.
			public void onVZServerException(final VZServerException e) {
				handler.post(new Runnable() {
					public void run() {
						callback.onVZServerException(e);
					}
				});
			}

			// Exactly one of the three callback methods is forwarded for each outcome the client
			// reports.
			public void onSuccess(final VZCommonResponse result) {
				handler.post(new Runnable() {
					public void run() {
						callback.onSuccess(result);
					}
				});
			}

			public void onRpcException(final RpcException e) {
				handler.post(new Runnable() {
					public void run() {
						callback.onRpcException(e);
					}
				});
			}
		});
	}

	/**
	 * Fetches visitors and adds firstName and lastName to fullName field.
	 * 
	 * @param callback
	 */
	public void getVisitors(VZRpcCallback<VZCommonResponse> callback) {
		// Every FullNamePreprocessor here is given "firstName" and "lastName" as source field
		// names. These must match the field names in the response.
		VisitorsListRequest request = new VisitorsListRequest();
		performRequest(request, callback, new FullNamePreprocessor("firstName", "lastName"));
	}

	/**
	 * Fetches Grushelliste and adds firstName and lastName to fullName field.
	 * 
	 * @param callback
	 */
	public void getGrushelList(VZRpcCallback<VZCommonResponse> callback) {
		GruschelnListRequest request = new GruschelnListRequest();
		performRequest(request, callback, new FullNamePreprocessor("firstName", "lastName"));
	}

	/**
	 * Fetches Grushelliste and adds firstName and lastName to fullName field.
	 * 
	 * @param callback
	 */
	public void getGrushelListUnqueued(VZRpcCallback<VZCommonResponse> callback) {
		// Unqueued, so it can run next to a queued request, for example from background polling.
		GruschelnListRequest request = new GruschelnListRequest();
		performUnqueuedRequest(request, callback, new FullNamePreprocessor("firstName", "lastName"));
	}

	/**
	 * Perform a Gruschel on another User
	 * 
	 * @param callback
	 */
	public void doGruschel(String userID, VZRpcCallback<VZCommonResponse> callback) {
		GruschelnDoRequest request = new GruschelnDoRequest(userID);
		performRequest(request, callback);
	}

	/**
	 * Cancel a Gruschel from another User
	 * 
	 * @param callback
	 */
	public void cancelGruschel(String userID, VZRpcCallback<VZCommonResponse> callback) {
		GruschelnDeleteRequest request = new GruschelnDeleteRequest(userID);
		performRequest(request, callback);
	}

	/**
	 * Fetches a list of all the friends/acquaintances of the given user id.
	 * 
	 * @param userID
	 * @param limit
	 * @param offset
	 * @param callback
	 */
	public void getFriendsList(String userID, int limit, int offset, VZRpcCallback<VZCommonResponse> callback) {
		FriendsListRequest request = new FriendsListRequest(userID, limit, offset);
		performRequest(request, callback, new FullNamePreprocessor("firstName", "lastName"));
	}

	/**
	 * Fetches User-Profile of given user id.
	 * 
	 * @param userID
	 * @param callback
	 */
	public void getUserProfile(String userID, VZRpcCallback<VZCommonResponse> callback) {
		UserGetRequest request = new UserGetRequest(userID);
		performRequest(request, callback);
	}

	/**
	 * Fetches a list of all messages in the inbox.
	 * 
	 * @param limit
	 * @param offset
	 * @param callback
	 */
	public void getInboxMessages(int limit, int offset, VZRpcCallback<VZCommonResponse> callback) {
		MessagesInboxListRequest request = new MessagesInboxListRequest(limit, offset);
		performRequest(request, callback, new FullNamePreprocessor("firstName", "lastName"));
	}

	/**
	 * Fetches a message from the inbox.
	 * 
	 * @param messageId
	 * @param callback
	 */
	public void getInboxMessage(int messageId, VZRpcCallback<VZCommonResponse> callback) {
		MessagesInboxRequest request = new MessagesInboxRequest(messageId);
		performRequest(request, callback);
	}

	/**
	 * Fetches a list of all messages in the outbox.
	 * 
	 * @param limit
	 * @param offset
	 * @param callback
	 */
	public void getOutboxMessages(int limit, int offset, VZRpcCallback<VZCommonResponse> callback) {
		MessagesOutboxListRequest request = new MessagesOutboxListRequest(limit, offset);
		performRequest(request, callback);
	}

	/**
	 * Constructs and sends a new message
	 * 
	 * @param recipients
	 * @param subject
	 * @param body
	 * @param callback
	 */
	public void writeMessage(List<String> recipients, String subject, String body,
			VZRpcCallback<VZCommonResponse> callback) {
		MessagesWriteRequest request = new MessagesWriteRequest(recipients, subject, body);
		performRequest(request, callback);
	}

	public void writeMessage(List<String> recipients, String subject, String body, int replyMessageID,
			VZRpcCallback<VZCommonResponse> callback) {
		MessagesWriteRequest request = new MessagesWriteRequest(recipients, subject, body, replyMessageID);
		performRequest(request, callback);
	}

	/**
	 * Deletes a message from the inbox.
	 * 
	 * @param messageID
	 * @param callback
	 */
	public void deleteInboxMessage(int messageID, VZRpcCallback<VZCommonResponse> callback) {
		MessagesDeleteInboxRequest request = new MessagesDeleteInboxRequest(messageID);
		performRequest(request, callback);
	}

	/**
	 * Deletes a message from the outbox.
	 * 
	 * @param messageID
	 * @param callback
	 */
	public void deleteOutboxMessage(int messageID, VZRpcCallback<VZCommonResponse> callback) {
		MessagesDeleteOutboxRequest request = new MessagesDeleteOutboxRequest(messageID);
		performRequest(request, callback);
	}

	/**
	 * Checks for new unread messages.
	 * 
	 * @param callback
	 */
	public void getUnreadMessages(VZRpcCallback<VZCommonResponse> callback) {
		MessagesNewRequest request = new MessagesNewRequest();
		performRequest(request, callback);
	}

	/**
	 * Checks for new unread messages.
	 * 
	 * @param callback
	 */
	public void getUnreadMessagesUnqueued(VZRpcCallback<VZCommonResponse> callback) {
		MessagesNewRequest request = new MessagesNewRequest();
		// No preprocessor, so the callback gets the raw response.
		performUnqueuedRequest(request, callback, null);
	}

	/**
	 * Obtains mobile album
	 * 
	 * @param callback
	 */
	public void getPhotosMobileAlbum(VZRpcCallback<VZCommonResponse> callback) {
		PhotosMobileAlbumRequest request = new PhotosMobileAlbumRequest();
		performRequest(request, callback);
	}

	/**
	 * Creates a mobile album
	 * 
	 * @param visibility
	 * @param callback
	 */
	public void createPhotosMobileAlbum(int visibility, VZRpcCallback<VZCommonResponse> callback) {
		PhotosMobileAlbumRequest request = new PhotosMobileAlbumRequest(visibility);
		performRequest(request, callback);
	}

	/**
	 * Uploads a Photo
	 * 
	 * @param albumId
	 * @param title
	 * @param photo
	 * @param callback
	 */
	public void uploadPhoto(String albumId, String title, final Bitmap photo,
			VZRpcCallback<VZCommonResponse> callback) {
		// Anonymous subclass. The bitmap is only encoded when the request writes its body, so the
		// photo must not be recycled before the request has run.
		PhotosAddPhotoRequest photoUploadRequest = new PhotosAddPhotoRequest(albumId, title) {
			@Override
			public void writePhotoToStream(OutputStream outStream) throws IOException {
				// JPEG at quality 100, the maximum for Bitmap.compress. Encoding happens on
				// whichever thread writes the request stream.
				photo.compress(Bitmap.CompressFormat.JPEG, 100, outStream);
			}
		};
		performRequest(photoUploadRequest, callback);
	}

	/**
	 * Gets a list of all the albums of the given user id.
	 * 
	 * @param userID
	 * @param limit
	 * @param offset
	 * @param callback
	 */
	public void getPhotosAlbums(String userID, int limit, int offset, VZRpcCallback<VZCommonResponse> callback) {
		performRequest(new PhotosUserAlbumsRequest(userID, limit, offset), callback);
	}

	/**
	 * Fetches a list of all the linked photos of the given user id.
	 * 
	 * @param userID
	 * @param limit
	 * @param offset
	 * @param callback
	 */
	public void getLinkedPhotos(String userID, int limit, int offset, VZRpcCallback<VZCommonResponse> callback) {
		PhotosUserTagsRequest request = new PhotosUserTagsRequest(userID, limit, offset);
		performRequest(request, callback);
	}

	/**
	 * Gets a list of the photos in the given album.
	 * 
	 * @param albumID
	 * @param limit
	 * @param offset
	 * @param callback
	 */
	public void getPhotos(String albumID, int limit, int offset, VZRpcCallback<VZCommonResponse> callback) {
		PhotosAlbumPhotosRequest request = new PhotosAlbumPhotosRequest(albumID, limit, offset);
		performRequest(request, callback);
	}

	/**
	 * Fetches the pinboard entries of the given user
	 * 
	 * @param userID
	 * @param limit
	 * @param offset
	 * @param callback
	 */
	public void getPinboardEntries(String userID, int limit, int offset,
			VZRpcCallback<VZCommonResponse> callback) {
		PinboardEntriesRequest request = new PinboardEntriesRequest(userID, limit, offset);
		// PinboardPreprocessor reshapes the entries before the callback sees them. The unprocessed
		// response never reaches the caller.
		performRequest(request, callback, new PinboardPreprocessor());
	}

	/**
	 * Adds a pinboard entry to a given user's pinboard
	 * 
	 * @param userID
	 * @param text
	 * @param callback
	 */
	public void addPinboardEntry(String userID, String text, VZRpcCallback<VZCommonResponse> callback) {
		PinboardEntryRequest request = new PinboardEntryRequest(userID, text);
		performRequest(request, callback);
	}

	/**
	 * Deletes a pinboard entry from a given user's pinboard
	 * 
	 * @param userID
	 * @param entryID
	 * @param callback
	 */
	public void deletePinboardEntry(String userID, int entryID, VZRpcCallback<VZCommonResponse> callback) {
		PinboardDeleteEntryRequest request = new PinboardDeleteEntryRequest(userID, entryID);
		performRequest(request, callback);
	}

	/**
	 * Fetches the birthdays of the user's friends, processed by a BirthdaysPreprocessor.
	 * 
	 * @param callback
	 */
	public void getBirthdays(VZRpcCallback<VZCommonResponse> callback) {
		BirthdayListRequest request = new BirthdayListRequest();
		// The preprocessor gets the context, unlike the others. Compare getBirthdaysUnqueued,
		// which passes no preprocessor, so the two methods deliver differently shaped results.
		performRequest(request, callback, new BirthdaysPreprocessor(context));
	}

	/**
	 * Fetches the birthdays of the user's friends without preprocessing.
	 * 
	 * @param callback
	 */
	public void getBirthdaysUnqueued(VZRpcCallback<VZCommonResponse> callback) {
		BirthdayListRequest request = new BirthdayListRequest();
		// Unlike getBirthdays, no BirthdaysPreprocessor runs, so callers receive the raw list.
		performUnqueuedRequest(request, callback, null);
	}

	/**
	 * Fetches friendship invitations
	 * 
	 * @param callback
	 */
	public void getInvitations(VZRpcCallback<VZCommonResponse> callback) {
		FriendsInvitationsRequest request = new FriendsInvitationsRequest();
		performRequest(request, callback);
	}

	/**
	 * Confirm friendship invitation
	 * 
	 * @param UserId
	 *            user to confirm
	 * @param callback
	 */
	public void ConfirmInvitation(String UserId, VZRpcCallback<VZCommonResponse> callback) {
		InvitationConfirmRequest request = new InvitationConfirmRequest(UserId);
		performRequest(request, callback);
	}

	/**
	 * Decline friendship invitation
	 * 
	 * @param UserId
	 *            user to decline
	 * @param callback
	 */
	public void DeclineInvitation(String UserId, VZRpcCallback<VZCommonResponse> callback) {
		InvitationDeclineRequest request = new InvitationDeclineRequest(UserId);
		performRequest(request, callback);
	}

	/**
	 * Send friendship request
	 * 
	 * @param UserId
	 *            user to send
	 * @param callback
	 */
	public void SendInvitation(String UserId, VZRpcCallback<VZCommonResponse> callback) {
		SendInvitationRequest request = new SendInvitationRequest(UserId);
		performRequest(request, callback);
	}

	/**
	 * Search for users in network
	 * 
	 * @param UserName
	 * @param limit
	 * @param offset
	 * @param callback
	 */
	public void SearchFriends(String UserName, int limit, int offset,
			final VZRpcCallback<VZCommonResponse> callback) {
		SearchFriendsRequest request = new SearchFriendsRequest(UserName, limit, offset);
		performRequest(request, callback);
	}

	/**
	 * Deauthorize the users session at the API
	 */
	public void logout(final VZRpcCallback<VZCommonResponse> callback) {
		// Goes straight to the RPC client. It skips the queue and the preprocessor, and the
		// callback is not re-posted to the handler here.
		client.invokeAsync(new ResetRequest(), callback);
	}

	public void getFeed(String ownerId, String itemId, VZRpcCallback<Feed> callback) {
		FeedGetRequest request = new FeedGetRequest(ownerId, itemId);
		performRequest(request, callback);
	}

	public void getFeedUnqueued(String ownerId, String itemId, VZRpcCallback<Feed> callback) {
		FeedGetRequest request = new FeedGetRequest(ownerId, itemId);
		performUnqueuedRequest(request, callback, null);
	}

	public void getFeedList(String ownerId, int limit, long newerThan, VZRpcCallback<Feed> callback) {
		// -1L leaves the olderThan bound unset. Only items newer than newerThan are asked for.
		FeedListRequest request = new FeedListRequest(ownerId, limit, newerThan, -1L);
		performRequest(request, callback);
	}

	public void getFeedListUnqueued(String ownerId, int limit, long olderThan, VZRpcCallback<Feed> callback) {
		// Mirror of getFeedList. newerThan is -1L and olderThan is set, which suits paging
		// backwards. Example: olderThan 1000 with limit 20 asks for up to 20 items older than
		// 1000.
		FeedListRequest request = new FeedListRequest(ownerId, limit, -1L, olderThan);
		performUnqueuedRequest(request, callback, null);
	}

	public void addFeedStatusUpdate(String ownerId, String text, boolean isShouted, boolean isTweeted,
			String signedUser, String mapping, VZRpcCallback<Feed> callback) {
		FeedAddStatusUpdateRequest request;
		// The single signed user string is wrapped into a one-element JSON array string before
		// sending.
		request = new FeedAddStatusUpdateRequest(ownerId, text, isShouted, isTweeted, convertStringToJSONArray(signedUser), mapping);
		performRequest(request, callback);
	}

	public void addFeedStatusUpdateUnqueued(String ownerId, String text, boolean isShouted, boolean isTweeted,
			String signedUser, String mapping, VZRpcCallback<Feed> callback) {
		FeedAddStatusUpdateRequest request;
		request = new FeedAddStatusUpdateRequest(ownerId, text, isShouted, isTweeted, convertStringToJSONArray(signedUser), mapping);
		performUnqueuedRequest(request, callback, null);
	}

	public void deleteFeed(String ownerId, String itemId, VZRpcCallback<Object> callback) {
		FeedDeleteRequest request = new FeedDeleteRequest(ownerId, itemId);
		performRequest(request, callback);
	}

	public void deleteFeedUnqueued(String ownerId, String itemId, VZRpcCallback<Object> callback) {
		FeedDeleteRequest request = new FeedDeleteRequest(ownerId, itemId);
		performUnqueuedRequest(request, callback, null);
	}

	public void getComments(String parentGuid, int limit, int offset, String signedFeedObjects,
			String mapping, VZRpcCallback<Comments> callback) {
		// The request constructor takes offset before limit, the reverse of this method's
		// parameter order. Keep the swap if either signature changes.
		CommentsGetRequest request = new CommentsGetRequest(parentGuid, offset, limit,
				convertStringToJSONArray(signedFeedObjects), mapping);
		performRequest(request, callback);
	}

	public void getCommentsList(int limit, int offset, String feedIndex,
			String mapping, VZRpcCallback<Comments> callback) {
		// Same offset-before-limit order as CommentsGetRequest.
		CommentsListRequest request = new CommentsListRequest(offset, limit,
				convertStringToJSONArray(feedIndex), mapping);
		performRequest(request, callback);
	}

	public void getCommentsListUnqueued(int limit, int offset, String feedIndex,
			String mapping, VZRpcCallback<Comments> callback) {
		CommentsListRequest request = new CommentsListRequest(offset, limit,
				convertStringToJSONArray(feedIndex), mapping);
		performUnqueuedRequest(request, callback, null);
	}

	public void addComment(String parentID, String comment, String signedUser, String signedFeed,
			String mapping, VZRpcCallback<Object> callback) {
		// Combines the signed user and the signed feed object into one array, in that order.
		// Example: "{u}" and "{f}" give "[{u},{f}]".
		String signedObject = convertStringsToJSONArray(signedUser, signedFeed);
		CommentsAddRequest request = new CommentsAddRequest(parentID, comment, signedObject, mapping);
		performRequest(request, callback);
	}

	public void getSignedUserObject(final VZRpcCallback<VZCommonResponse> callback) {
		SignedUserGetRequest request = new SignedUserGetRequest();
		performRequest(request, callback);
	}

	public void getSignedUserObjectUnqueued(final VZRpcCallback<VZCommonResponse> callback) {
		SignedUserGetRequest request = new SignedUserGetRequest();
		performUnqueuedRequest(request, callback, null);
	}

	public void getSignedMapping(final VZRpcCallback<VZCommonResponse> callback) {
		SignedMappingsGetRequest request = new SignedMappingsGetRequest();
		performRequest(request, callback);
	}

	public void getSignedMappingUnqueued(final VZRpcCallback<VZCommonResponse> callback) {
		SignedMappingsGetRequest request = new SignedMappingsGetRequest();
		performUnqueuedRequest(request, callback, null);
	}

	public void getTargeting(final VZRpcCallback<VZCommonResponse> callback) {
		AditionTargetingRequest request = new AditionTargetingRequest();
		performRequest(request, callback);
	}

	public void getWhiteList(final VZRpcCallback<VZCommonResponse> callback) {
		OEmbedWhiteListRequest request = new OEmbedWhiteListRequest();
		performRequest(request, callback);
	}

	public void getOEmbedContent(final VZRpcCallback<VZCommonResponse> callback, String url) {
		OEmbedRequest request = new OEmbedRequest(url);
		performRequest(request, callback);
	}

	/**
	 * Put vCard in Mapping
	 * 
	 * @param callback
	 * @param userID
	 *            Id of the user for data mapping
	 * @param vcardName
	 *            Name of the vcard
	 * @param firstName
	 *            First name of user
	 * @param lastName
	 *            Last name of user
	 * @param birthdayDay
	 *            Day of birthday
	 * @param birthdayMonth
	 *            Month of birthday
	 * @param birthdayYear
	 *            Year of birthday
	 * @param gender
	 *            Gender of user
	 * @param publishProfileImage
	 *            yes/no to publish or not
	 * @param mail
	 *            Mail of user
	 * @param addressTown
	 *            Hometown of user
	 */
	public void putVcard(final VZRpcCallback<VZCommonResponse> callback, String userID, String vcardName,
			String firstName, String lastName, String birthdayDay, String birthdayMonth, String birthdayYear,
			String gender, String publishProfileImage, String mail, String addressTown) {
		AdVcardRequest request = new AdVcardRequest(userID, vcardName, firstName, lastName, birthdayDay, birthdayMonth,
				birthdayYear, gender, publishProfileImage, mail, addressTown);
		performRequest(request, callback);
	}

	/**
	 * Authorize Consumer for vCard
	 * 
	 * @param callback
	 * @param userID
	 *            Id of the user for data mapping
	 * @param vcardId
	 *            Id of the vcard
	 * @param consumerId
	 *            Id of the consumer
	 */
	public void authorize_consumer(final VZRpcCallback<VZCommonResponse> callback, String userID, String vcardId,
			String consumerId) {
		AuthorizeConsumerRequest request = new AuthorizeConsumerRequest(userID, vcardId, consumerId);
		performRequest(request, callback);
	}

	/**
	 * Grant field permission for Consumer
	 * 
	 * @param callback
	 * @param userID
	 *            Id of the user for data mapping
	 * @param vcardId
	 *            Id of the vcard
	 * @param consumerId
	 *            Id of the consumer
	 * @param requiredFields
	 *            Required fields
	 */
	public void grant_field_permissions(final VZRpcCallback<VZCommonResponse> callback, String userID, String vcardId,
			String consumerId, String requiredFields) {
		GrantFieldPermissionsRequest request = new GrantFieldPermissionsRequest(userID, vcardId, consumerId,
				requiredFields);
		performRequest(request, callback);
	}

	/**
	 * Generate Authcode for Consumer
	 * 
	 * @param callback
	 * @param clientId
	 *            Id of the client
	 * @param userID
	 *            Id of the user for data mapping
	 * @param redirectUri
	 *            Redirect URI
	 */
	public void generate_authcode(final VZRpcCallback<VZCommonResponse> callback, String clientId, String userID,
			String redirectUri) {
		GenerateAuthcodeRequest request = new GenerateAuthcodeRequest(clientId, userID, redirectUri);
		performRequest(request, callback);
	}

	/**
	 * Creates a mapping of comma separated strings elements to a JSONArray as a string.
	 * 
	 * @param jsonStrings
	 *            Array of Map.toJSONString();
	 */
	private String convertStringsToJSONArray(String... jsonStrings) {
		// Joins the given strings with commas and wraps them in brackets. The elements are not
		// validated, so each must already be valid JSON for the result to be a valid array. Zero
		// arguments give "[]".
		StringBuilder builder = new StringBuilder();
		// Arrays.asList keeps the argument order, which fixes the element order in the array.
		builder.append("[").append(Tools.join(Arrays.asList(jsonStrings), ",")).append("]");
		return builder.toString();
	}

	/**
	 * Creates a mapping of a single String to a JSONArray as a string.
	 * 
	 * @param jsonString
	 *            Map.toJSONString();
	 */
	private String convertStringToJSONArray(String jsonString) {
		// Wraps one already-serialized JSON value as a single-element array. Example: "{a:1}"
		// becomes "[{a:1}]".
		StringBuilder builder = new StringBuilder();
		// StringBuilder.append writes a null reference as "null", so a null input yields "[null]".
		builder.append("[").append(jsonString).append("]");
		return builder.toString();
	}
}
