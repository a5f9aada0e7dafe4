/*
 * Collects the string names used to build requests. There are query and form parameter names, and
 * pairs of service paths and method names that VZApiRequest joins into the URL as service + "/" +
 * method. For example, USER_SERVICE with USER_SERVICE_GET gives the path "Api/Mobile/V1/User/Get"
 * after the API location. Every value is a compile-time constant, and the class holds no state.
 */
package net.obveno.api.requests;

public class VZApiRequestConstants {

    /**
     * VZApiRequest sets these four names itself. nonce is set in the constructor and again in
     * reset, and consumer_key and auth_token are set through their setters. signature is removed
     * in reset.
     */
    public final static String PARAMETER_AUTH_TOKEN = "auth_token";
    public final static String PARAMETER_CONSUMER_KEY = "consumer_key";
    public final static String PARAMETER_NONCE = "nonce";
    /**
     * Must equal the literal "signature" that Parameter.compareTo checks, because that match keeps
     * the signature pair last in the formatted parameters.
     */
    public final static String PARAMETER_SIGNATRUE = "signature";

    /**
     * Unlike most services, these paths have no "Api/Mobile/V1" prefix, and the comments path has
     * three segments, which getUrl appends verbatim before the method name.
     */
    public final static String FEED_SERVICE = "buschfunk/v1";
    public final static String FEED_SERVICE_METHOD = "feed";
    public final static String COMMENTS_SERVICE = "comments/v1/public";
    public final static String COMMENTS_SERVICE_METHOD = "commented";
    public final static String WHITELIST_SERVICE = "Api/Mobile/V1/Link";
    public final static String WHITELIST_SERVICE_METHOD = "OEmbedWhitelist";
    /**
     * Uses WHITELIST_SERVICE as its service path; only the method name differs from the whitelist
     * call.
     */
    public final static String OEMBED_SERVICE_METHOD = "OEmbed";

    public final static String GRUSCHELN_SERVICE = "Api/Mobile/V1/Gruscheln";
    /**
     * Several services reuse the method name "List", so the service path, not the method constant,
     * tells the calls apart.
     */
    public final static String GRUSCHELN_SERVICE_LIST = "List";
    public final static String GRUSCHELN_SERVICE_DELETE = "Delete";
    public final static String GRUSCHELN_SERVICE_DELETE_ALL = "DeleteAll";
    public final static String GRUSCHELN_SERVICE_DO = "Do";

    public static final String SIGNED_OBJECT_SERVICE = "Api/Mobile/V1/SignedObject";
    public static final String SIGNED_OBJECT_SERVICE_MAPPINGS = "Mappings";
    public static final String SIGNED_OBJECT_SERVICE_USER = "User";

    public static final String VISITORS_SERVICE = "Api/Mobile/V1/Visitors";
    public static final String VISITORS_SERVICE_LIST = "List";

    public final static String BIRTHDAY_SERVICE = "Api/Mobile/V1/Birthday";
    public final static String BIRTHDAY_SERVICE_GET_LIST = "GetList";

    public static final String MESSAGES_SERVICE = "Api/Mobile/V1/Messages";
    public static final String MESSAGES_SERVICE_WRITE = "Write";
    public static final String MESSAGES_SERVICE_OUTBOX = "Outbox";
    public static final String MESSAGES_SERVICE_NEW = "New";
    public static final String MESSAGES_SERVICE_UNSEEN = "Unseen";
    public static final String MESSAGES_SERVICE_OUTBOX_LIST = "OutboxList";
    public static final String MESSAGES_SERVICE_INBOX = "Inbox";
    public static final String MESSAGES_SERVICE_INBOX_LIST = "InboxList";
    public static final String MESSAGES_SERVICE_DELETE_OUTBOX_MESSAGE = "DeleteOutboxMessage";
    public static final String MESSAGES_SERVICE_DELETE_INBOX_MESSAGE = "DeleteInboxMessage";

    public final static String PARAMETER_GRUSCHELN_RECIPIENT_ID = "recipientId";
    public final static String PARAMETER_GRUSCHELN_SENDER_ID = "senderId";

    public final static String PARAMETER_MESSAGES_ID = "messageId";
    /**
     * The message body is sent under the parameter name "content".
     */
    public final static String PARAMETER_MESSAGES_BODY = "content";
    public final static String PARAMETER_MESSAGES_RECIPIENTS = "recipients";
    public final static String PARAMETER_MESSAGES_SUBJECT = "subject";

    public final static String PARAMETER_ENTRY_ID = "entryId";
    public final static String PARAMETER_USER_ID = "userId";

    public final static String PARAMETER_OLDER_THAN = "newerThan";
    public final static String PARAMETER_NEWER_THAN = "olderThan";
    /**
     * Generic paging names that any request can add through setParameter.
     */
    public final static String PARAMETER_LIMIT = "limit";
    public final static String PARAMETER_OFFSET = "offset";

    public final static String PHOTOS_SERVICE = "Api/Mobile/V1/Photos";
    public final static String PHOTOS_SERVICE_ALBUM_PHOTOS = "AlbumPhotos";
    public final static String PHOTOS_SERVICE_USER_ALBUMS = "UserAlbums";
    public final static String PHOTOS_SERVICE_USER_TAGS = "UserTags";
    /**
     * These album methods pair with PHOTOS_SERVICE. The image field named below is a plain string
     * parameter, so it is encoded like any other value.
     */
    public final static String PHOTOS_SERVICE_MOBILE_CREATE = "CreateMobile";
    public final static String PHOTOS_SERVICE_MOBILE_ADDPHOTOS = "AddPhoto";
    public final static String PHOTOS_SERVICE_MOBILE_GETID = "GetMobile";

    /**
     * Sends "albumId", the same name as PARAMETER_ALBUM_ID, so setting either one overwrites the
     * other in a request's parameter map.
     */
    public final static String PARAMETER_PHOTOS_MOBILE_ID = "albumId";
    public final static String PARAMETER_PHOTOS_MOBILE_VISIBILITY = "visibility";
    public final static String PARAMETER_PHOTOS_TITLE = "title";
    public final static String PARAMETER_PHOTOS_DATA = "image";

    public final static String PINBOARD_SERVICE = "Api/Mobile/V1/Pinboard";
    public final static String PINBOARD_SERVICE_ENTRIES = "Entries";
    public final static String PINBOARD_SERVICE_ENTRY = "Entry";
    public final static String PINBOARD_SERVICE_DELETE_ENTRY = "DeleteEntry";

    public final static String PARAMETER_TEXT = "text";

    public final static String AUTH_SERVICE = "Api/Mobile/V1/Auth";
    public final static String AUTH_SERVICE_REQUEST = "Request";
    public final static String AUTH_SERVICE_ACCESS = "Access";
    public final static String AUTH_SERVICE_RESET = "Reset";
    public final static String PARAMETER_LIFETIME = "lifetime";

    /**
     * Shares the name "albumId" with PARAMETER_PHOTOS_MOBILE_ID.
     */
    public final static String PARAMETER_ALBUM_ID = "albumId";

    public final static String FRIENDS_SERVICE = "Api/Mobile/V1/Friends";
    public final static String FRIENDS_SERVICE_LIST = "List";
    public final static String FRIENDS_SERVICE_INVITE = "Invite";
    public final static String FRIENDS_SERVICE_CONFIRME = "Confirm";
    public final static String FRIENDS_SERVICE_DECLINE = "Decline";
    public final static String FRIENDS_SERVICE_INVITATIONS = "Invitations";
    /**
     * Pairs with USER_SERVICE_GET; method details appended by getUrl follow the method name as
     * extra path segments.
     */
    public static final String USER_SERVICE = "Api/Mobile/V1/User";
    public static final String USER_SERVICE_GET = "Get";
    public static final String Search_SERVICE = "Api/Mobile/V1/Search";
    public static final String Search_PEOPLE = "People";
    public static final String PARAMETER_QUERY = "query";
    public static final String PARAMETER_LOGIN_TOKEN = "login_token";
    public static final String PARAMETER_START = "start";

    // Advertising service
    public final static String ADVERTISING_SERVICE = "Api/Mobile/V1/Advertising";
    /**
     * Combined with ADVERTISING_SERVICE, this gives the path
     * "Api/Mobile/V1/Advertising/GetTargetingString".
     */
    public final static String ADVERTISING_TARGETING = "GetTargetingString";

    // vCard Service
    public final static String VCARD_SERVICE = "Api/Mobile/V1/Vcard";
    /**
     * The vCard method names pair with VCARD_SERVICE, and the remaining VCARD_ constants are
     * parameter names. The birthday is sent as three separate day, month and year fields.
     */
    public final static String VCARD_METHOD = "Add";
    public final static String VCARD_AUTHORIZE_CONSUMER_METHOD = "ConsumerAuthorize";
    public final static String VCARD_CLIENT_ID = "clientId";
    public final static String VCARD_NAME = "vcardName";
    public final static String VCARD_FIRSTNAME = "firstName";
    public final static String VCARD_LASTNAME = "lastName";
    public final static String VCARD_MAIL = "email";
    public final static String VCARD_GENDER = "gender";
    public final static String VCARD_TOWN = "addressTown";
    public final static String VCARD_PROFILEIMAGE = "publishProfileImage";
    public final static String VCARD_REQUIRED_FIELDS = "requiredFields";
    public final static String VCARD_REDIRECT_URI = "redirectUri";
    public final static String VCARD_SCOPE = "scope";
    public final static String VCARD_BDAY = "birthdayDay";
    public final static String VCARD_BMONTH = "birthdayMonth";
    public final static String VCARD_BYEAR = "birthdayYear";
    public static final String VCARD_GENERATE_AUTHCODE_METHOD = "generateAuthCode";
    public static final String VCARD_GRANT_FIELDS_METHOD = "GrantFields";
    public final static String VCARD_CARD_ID = "vcardId";
    public final static String VCARD_CONSUMER_ID = "consumerId";
    /**
     * Sends "userId", the same name as PARAMETER_USER_ID, so both constants address one entry in a
     * request's parameter map.
     */
    public final static String VCARD_USERID = "userId";
}
