package net.obveno.api.requests;

/**
 * This is a list of all constants used for API communication.
 */
public class VZApiRequestConstants {
	// Services and methods of services.
	// Authentication
	public static final String AUTH_SERVICE = "Api/Mobile/V1/Auth";
	/**
	 * Method names of the Auth service; each is appended after the service path, e.g.
	 * Api/Mobile/V1/Auth/Request.
	 */
	public static final String AUTH_SERVICE_REQUEST = "Request";
	public static final String AUTH_SERVICE_ACCESS = "Access";
	public static final String AUTH_SERVICE_RESET = "Reset";
	// User
	public static final String USER_SERVICE = "Api/Mobile/V1/User";
	public static final String USER_SERVICE_GET = "Get";
	// Messages
	public static final String MESSAGES_SERVICE = "Api/Mobile/V1/Messages";
	public static final String MESSAGES_SERVICE_UNSEEN = "Unseen";
	public static final String MESSAGES_SERVICE_NEW = "New";
	public static final String MESSAGES_SERVICE_WRITE = "Write";
	public static final String MESSAGES_SERVICE_INBOX_LIST = "InboxList";
	public static final String MESSAGES_SERVICE_INBOX = "Inbox";
	public static final String MESSAGES_SERVICE_DELETE_INBOX_MESSAGE = "DeleteInboxMessage";
	public static final String MESSAGES_SERVICE_OUTBOX_LIST = "OutboxList";
	public static final String MESSAGES_SERVICE_OUTBOX = "Outbox";
	public static final String MESSAGES_SERVICE_DELETE_OUTBOX_MESSAGE = "DeleteOutboxMessage";
	// Visitors
	public static final String VISITORS_SERVICE = "Api/Mobile/V1/Visitors";
	/**
	 * The method name List recurs under several services, so only the service path tells these
	 * requests apart in the URL.
	 */
	public static final String VISITORS_SERVICE_LIST = "List";
	// Friends
	public static final String FRIENDS_SERVICE = "Api/Mobile/V1/Friends";
	public static final String FRIENDS_SERVICE_LIST = "List";
	// Gruscheln
	public static final String GRUSCHELN_SERVICE = "Api/Mobile/V1/Gruscheln";
	public static final String GRUSCHELN_SERVICE_LIST = "List";
	public static final String GRUSCHELN_SERVICE_DO = "Do";
	public static final String GRUSCHELN_SERVICE_DELETE = "Delete";
	public static final String GRUSCHELN_SERVICE_DELETE_ALL = "DeleteAll";
	// Photos
	public static final String PHOTOS_SERVICE = "Api/Mobile/V1/Photos";
	public static final String PHOTOS_SERVICE_USER_ALBUMS = "UserAlbums";
	public static final String PHOTOS_SERVICE_ALBUM_PHOTOS = "AlbumPhotos";
	public static final String PHOTOS_SERVICE_USER_TAGS = "UserTags";
	/**
	 * Constant names and their values differ here, e.g. PHOTOS_SERVICE_MOBILE_GETID sends
	 * GetMobile and PHOTOS_SERVICE_MOBILE_ADDPHOTOS sends AddPhoto.
	 */
	public static final String PHOTOS_SERVICE_MOBILE_GETID = "GetMobile";
	public static final String PHOTOS_SERVICE_MOBILE_CREATE = "CreateMobile";
	public static final String PHOTOS_SERVICE_MOBILE_ADDPHOTOS = "AddPhoto";
	// Pinboard
	public static final String PINBOARD_SERVICE = "Api/Mobile/V1/Pinboard";
	public static final String PINBOARD_SERVICE_DELETE_ENTRY = "DeleteEntry";
	public static final String PINBOARD_SERVICE_ENTRIES = "Entries";
	public static final String PINBOARD_SERVICE_ENTRY = "Entry";
	// Birthday
	public static final String BIRTHDAY_SERVICE = "Api/Mobile/V1/Birthday";
	public static final String BIRTHDAY_SERVICE_GET_LIST = "GetList";
	// Signed Objects
	public static final String SIGNED_OBJECT_SERVICE = "Api/Mobile/V1/SignedObject";
	public static final String SIGNED_OBJECT_SERVICE_USER = "User";
	public static final String SIGNED_OBJECT_SERVICE_MAPPINGS = "Mappings";
	// Feed service
	public static final String FEED_SERVICE = "buschfunk/v1";
	/**
	 * Combined with its service, this yields the path buschfunk/v1/feed; like the comments service
	 * below, it lies outside the Api/Mobile/V1 paths but is built into URLs the same way.
	 */
	public static final String FEED_SERVICE_METHOD = "feed";
	// Comments service
	public static final String COMMENTS_SERVICE = "comments/v1/public";
	public static final String COMMENTS_SERVICE_METHOD = "commented";

	/**
	 * VZApiRequest sets nonce when it is constructed and again on reset, and sets consumer_key
	 * through setConsumerKey. reset also removes signature, and Parameter sorting puts a parameter
	 * named signature after all others in the query string.
	 */
	public static final String PARAMETER_CONSUMER_KEY = "consumer_key";
	public static final String PARAMETER_NONCE = "nonce";
	public static final String PARAMETER_SIGNATRUE = "signature";

	/**
	 * Set through VZApiRequest.setAuthToken; passing null removes it from the request.
	 */
	public static final String PARAMETER_AUTH_TOKEN = "auth_token";
	public static final String PARAMETER_LOGIN_TOKEN = "login_token";
	public static final String PARAMETER_LIFETIME = "lifetime";

	public static final String PARAMETER_MESSAGES_RECIPIENTS = "recipients";
	public static final String PARAMETER_MESSAGES_SUBJECT = "subject";
	/**
	 * The message body is sent under the wire name content.
	 */
	public static final String PARAMETER_MESSAGES_BODY = "content";
	public static final String PARAMETER_MESSAGES_ID = "messageId";
	public static final String PARAMETER_TEXT = "text";

	public static final String PARAMETER_ENTRY_ID = "entryId";

	public static final String PARAMETER_GRUSCHELN_RECIPIENT_ID = "recipientId";
	public static final String PARAMETER_GRUSCHELN_SENDER_ID = "senderId";

	public static final String PARAMETER_PHOTOS_MOBILE_VISIBILITY = "visibility";
	/**
	 * This and PARAMETER_ALBUM_ID both hold albumId, so setting either one writes the same entry
	 * in a request's parameter map.
	 */
	public static final String PARAMETER_PHOTOS_MOBILE_ID = "albumId";
	public static final String PARAMETER_PHOTOS_TITLE = "title";
	public static final String PARAMETER_PHOTOS_DATA = "image";

	/**
	 * Paging parameters; like every request parameter, their values are passed as strings.
	 */
	public static final String PARAMETER_LIMIT = "limit";
	public static final String PARAMETER_OFFSET = "offset";
	
	public static final String PARAMETER_USER_ID = "userId";
	public static final String PARAMETER_ALBUM_ID = "albumId";
	
	public static final String PARAMETER_OLDER_THAN = "newerThan";
	public static final String PARAMETER_NEWER_THAN = "olderThan";
	public static final String PARAMETER_START = "start";
}
