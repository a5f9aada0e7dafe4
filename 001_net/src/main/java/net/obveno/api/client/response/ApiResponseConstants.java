/*
 * Holds the string keys used to read fields out of the API's JSON responses, grouped into nested
 * classes by the kind of object or profile section they belong to. The top-level constants name
 * the sections of a profile, and each nested class lists the field keys inside one such section or
 * object. Many nested classes also carry an ALL array listing their keys in one fixed order, so
 * code can walk every field of a section without naming each one. Some classes extend others only
 * to inherit constants, so a key reached through the subclass is the same string as in the parent.
 */
package net.obveno.api.client.response;

/**
 * Available constants for API response JSON (json full names).
 * 
 */
public class ApiResponseConstants {

	// top-level

	/**
	 * Top-level section of {@link UserProfile}.
	 */
	public static final String GENERAL_DATA = "generalData";

	/**
	 * Top-level section of {@link UserProfile}.
	 */
	public static final String PERSONAL_DATA = "personalData";

	/**
	 * Top-level section of {@link UserProfile}.
	 */
	public static final String CONTACT_DATA = "contactData";

	/**
	 * Top-level section of {@link UserProfile}.
	 */
	public static final String PRIVACY_DATA = "privacyData";

	/**
	 * Top-level section of {@link UserProfile}.
	 */
	public static final String ACCOUNT_DATA = "accountData";

	/**
	 * Special section for user pictures.
	 * 
	 */
	public static final String IMAGES_DATA = "imagesData";

	/**
	 * Authentication request params.
	 */
	public static class Request {

		/**
		 * Key for the token; Access inherits it, so Access.TOKEN and Request.TOKEN are the same
		 * string.
		 */
		public static final String TOKEN = "token";
		/**
		 * Key for the secret that goes with the token, also reachable as Access.SECRET through
		 * inheritance.
		 */
		public static final String SECRET = "secret";
	}

	/**
	 * {@link Access} response.
	 */
	public static class Access extends Request {

	}

	/**
	 * Images data {@link UserProfile#getImagesData()}.
	 */
	public static class ImagesData extends Images {

	}

	/**
	 * User images.
	 * 
	 */
	public static class Images {

		/**
		 * Picture size keys, from smallest to largest; ImagesData inherits them unchanged, so the
		 * images section of a profile is read with these same three keys.
		 */
		public static final String SMALL = "small";
		public static final String MEDIUM = "medium";
		public static final String BIG = "big";

		/**
		 * Lists the three size keys in ascending order; the array object is shared by every
		 * reader, so changing one of its elements changes it for all of them.
		 */
		public static String[] ALL = new String[] { SMALL, MEDIUM, BIG };
	}

	/**
	 * API-Constants for generalData-part in {@link UserProfile}.
	 * 
	 */
	public static class GeneralData {

		public static final String UNI_STATUS = "uniStatus";
		public static final String UNI_NAME = "uniName";
		public static final String UNI_CITY_NAME = "uniCityName";
		public static final String EXACT_LOCATION = "exactLocation";
		public static final String MAJOR = "major";
		public static final String FORMER_CONCENTRATION = "formerConcentration";
		/**
		 * CONCENTRATION, CONCENTRATION2 and CONCENTRATION3 are three separate keys, not an indexed
		 * list, so each has to be read on its own.
		 */
		public static final String CONCENTRATION = "concentration";
		public static final String CONCENTRATION2 = "concentration2";
		public static final String CONCENTRATION3 = "concentration3";
		public static final String HOME_COUNTRY = "homeCountry";
		public static final String HOME_ZIP = "homeZip";
		public static final String HOME_TOWN = "homeTown";
		public static final String SCHOOL = "school";
		public static final String SCHOOL_CITY_NAME = "schoolCityName";
		public static final String FORMER_NETWORK = "formerNetwork";
		/**
		 * Only the key is named here; the format of the date value comes from the server response.
		 */
		public static final String BDAY_DATE = "bdayDate";
		public static final String LOCATION_ID = "locationId";

		/**
		 * Holds all 17 general-data keys, but MAJOR comes before EXACT_LOCATION, unlike the
		 * declarations, so code that pairs these keys with values by position must follow this
		 * array, not the field order.
		 */
		public static String[] ALL = new String[] { UNI_STATUS, UNI_NAME, UNI_CITY_NAME, MAJOR, EXACT_LOCATION,
				FORMER_CONCENTRATION, CONCENTRATION, CONCENTRATION2, CONCENTRATION3, HOME_COUNTRY, HOME_ZIP,
				HOME_TOWN, SCHOOL, SCHOOL_CITY_NAME, FORMER_NETWORK, BDAY_DATE, LOCATION_ID };
	}

	/**
	 * API-Constants for personalData section in {@link UserProfile}.
	 * 
	 */
	public static class PersonalData {

		public static final String LOOKING_FOR_SET = "lookingForSet";
		public static final String RELATIONSHIP = "relationship";
		public static final String POLITICAL = "political";
		public static final String INTERESTS = "interests";
		public static final String CLUBS = "clubs";
		public static final String MUSIC = "music";
		public static final String BOOKS = "books";
		public static final String MOVIES = "movies";
		/**
		 * The constant ABOUTME maps to the camel-case key aboutMe, so the JSON spelling differs
		 * from the constant name.
		 */
		public static final String ABOUTME = "aboutMe";
		public static final String QUOTE = "quote";

		/**
		 * All 10 personal-data keys, in declaration order.
		 */
		public static String[] ALL = new String[] { LOOKING_FOR_SET, RELATIONSHIP, POLITICAL, INTERESTS, CLUBS,
				MUSIC, BOOKS, MOVIES, ABOUTME, QUOTE };
	}

	/**
	 * API-Constants for contactData section in {@link UserProfile}.
	 * 
	 */
	public static class ContactData {

		/**
		 * The five MSGR_ constants each name a separate top-level field of the contact section
		 * rather than one nested object.
		 */
		public static final String MSGR_MSN = "msgrMsn";
		public static final String MSGR_JABBER = "msgrJabber";
		public static final String MSGR_ICQ = "msgrIcq";
		public static final String MSGR_AIM = "msgrAim";
		public static final String MSGR_SKYPE = "msgrSkype";
		public static final String REAL_ZIP = "realZip";
		public static final String REAL_CITY = "realCity";
		public static final String COUNTRY = "country";
		public static final String WEBSITE = "website";
		public static final String PHONE = "phone";
		public static final String HANDY = "handy";
		public static final String REAL_ADDRESS = "realAddress";
		public static final String PHONE_BUSINESS = "phoneBusiness";
		public static final String RESIDENCE = "residence";
		public static final String ROOM = "room";
		public static final String TWITTER = "twitter";

		/**
		 * All 16 contact-data keys in declaration order; a contact key added above must also be
		 * added here, or loops over ALL will skip it.
		 */
		public static String[] ALL = new String[] { MSGR_MSN, MSGR_JABBER, MSGR_ICQ, MSGR_AIM, MSGR_SKYPE, REAL_ZIP,
				REAL_CITY, COUNTRY, WEBSITE, PHONE, HANDY, REAL_ADDRESS, PHONE_BUSINESS, RESIDENCE, ROOM, TWITTER };
	}

	/**
	 * API-Constants for accountData section in {@link UserProfile}.
	 * 
	 */
	public static class AccountData {

		public static final String IS_ONLINE = "isOnline";
		/**
		 * UserProfile.getUserID reads the user's id from this key of the account section, as a
		 * string.
		 */
		public static final String IDS = "ids";
		public static final String PLATFORM = "platform";
		public static final String MEMBER_SINCE = "memberSince";
		public static final String LAST_UPDATE = "lastUpdate";
		public static final String BIRTH_NAME = "birthName";
		public static final String SEX = "sex";
		public static final String FIRST_NAME = "firstName";
		public static final String LAST_NAME = "lastName";
		/**
		 * MEMBER_SINCE and LAST_UPDATE each have a separate _TIMESTAMP twin; all four are distinct
		 * keys and all four are in ALL.
		 */
		public static final String MEMBER_SINCE_TIMESTAMP = "memberSinceTimestamp";
		public static final String LAST_UPDATE_TIMESTAMP = "lastUpdateTimestamp";

		/**
		 * All 11 account-data keys in declaration order.
		 */
		public static String[] ALL = new String[] { IS_ONLINE, IDS, PLATFORM, MEMBER_SINCE, LAST_UPDATE, BIRTH_NAME,
				SEX, FIRST_NAME, LAST_NAME, MEMBER_SINCE_TIMESTAMP, LAST_UPDATE_TIMESTAMP };
	}

	/**
	 * API-Constants for privacyData section in {@link UserProfile}.
	 * 
	 */
	public static class PrivacyData {

		public static final String GRUSCHELN = "gruscheln";
		public static final String MESSAGING = "messaging";
		public static final String PINBOARD = "pinboard";

		/**
		 * All three privacy keys in declaration order.
		 */
		public static String[] ALL = new String[] { GRUSCHELN, MESSAGING, PINBOARD };
	}

	/**
	 * API-Constants for user objects used e.g. as {@link VZCommonResponse#getValues()}.
	 * 
	 */
	public static class User {

		public static final String USER_ID = "userId";
		public static final String FIRST_NAME = "firstName";
		public static final String LAST_NAME = "lastName";
		public static final String GENDER = "gender";
		public static final String UNI_NAME = "uniName";
		public static final String PLATFORM_ID = "platformId";
		public static final String PLATFORM_NAME = "platformName";
		public static final String IMAGES = "images";

		/**
		 * All eight user keys in declaration order.
		 */
		public static final String[] ALL = { USER_ID, FIRST_NAME, LAST_NAME, GENDER, UNI_NAME, PLATFORM_ID,
				PLATFORM_NAME, IMAGES };
	}

	/**
	 * User objects that are considered to be friends as {@link VZCommonResponse#getValues()}.
	 * 
	 */
	public static class Friend extends User {

		/**
		 * The only key a friend entry adds to the keys of a plain user entry.
		 */
		public static final String ONLINE = "online";

		/**
		 * Repeats the eight User keys and appends ONLINE, nine in all; as a static field of the
		 * same name it hides User.ALL, so the two are separate arrays and a key added to User must
		 * be added here by hand as well.
		 */
		public static final String[] ALL = { USER_ID, FIRST_NAME, LAST_NAME, GENDER, UNI_NAME, PLATFORM_ID,
				PLATFORM_NAME, IMAGES, ONLINE };
	}

	/**
	 * An user entry from the birthday-section.
	 * 
	 */
	public static class Birthday {

		/**
		 * Declares the userId, firstName and lastName strings again because this class does not
		 * extend User; there is no ALL array, so birthday keys cannot be walked in a loop.
		 */
		public static final String USER_ID = "userId";
		public static final String FIRST_NAME = "firstName";
		public static final String LAST_NAME = "lastName";
		public static final String DAYS_LEFT = "daysLeft";
	}

	/**
	 * An entry from the pinboard section in a response.
	 * 
	 */
	public static class PinboardEntry {

		/**
		 * Pinboard entries use the same user-field strings as User, but without platformName, and
		 * also have no ALL array.
		 */
		public static final String COMMENT_ID = "commentId";
		public static final String USER_ID = "userId";
		public static final String FIRST_NAME = "firstName";
		public static final String LAST_NAME = "lastName";
		public static final String GENDER = "gender";
		public static final String UNI_NAME = "uniName";
		public static final String PLATFORM_ID = "platformId";
		public static final String IMAGES = "images";
		public static final String CREATE_TIME = "createTime";
		public static final String CONTENT = "content";
		public static final String IS_DELETED = "isDeleted";
	}

	/**
	 * A message entry from a response with multiple messages.
	 * 
	 */
	public static class Message {

		/**
		 * STATUS names the field, while the four STATUS_VALUE_ constants are field values rather
		 * than keys, which is why ALL leaves them out.
		 */
		public static final String MESSAGE_ID = "messageId";
		public static final String USER_ID = "userId";
		public static final String FIRST_NAME = "firstName";
		public static final String LAST_NAME = "lastName";
		public static final String IMAGE_URL = "imageUrl";
		public static final String TITLE = "title";
		public static final String CONTENT = "content";
		public static final String ANSWERABLE = "answerable";
		public static final String STATUS = "status";
		public static final String STATUS_VALUE_NEW = "new";
		/**
		 * STATUS_VALUE_REPLIED is spelled answered in the JSON, so compare against the constant,
		 * not against the constant's name.
		 */
		public static final String STATUS_VALUE_REPLIED = "answered";
		public static final String STATUS_VALUE_FORWARDED = "forwarded";
		public static final String STATUS_VALUE_READ = "read";
		public static final String CREATE_TIME = "createTime";

		/**
		 * Ten keys: every declared key except the four status values, in declaration order.
		 */
		public static final String[] ALL = { MESSAGE_ID, USER_ID, FIRST_NAME, LAST_NAME, IMAGE_URL, TITLE,
				CONTENT, ANSWERABLE, STATUS, CREATE_TIME };
	}

	/**
	 * A single message response.
	 * 
	 */
	public static class OutboxMessage {

		public static final String MESSAGE_ID = "messageId";
		public static final String TITLE = "title";
		public static final String CONTENT = "content";
		public static final String CREATE_TIME = "createTime";
		public static final String RECIPIENT_DATA = "recipientData";

		/**
		 * All five outbox keys in declaration order, RECIPIENT_DATA included.
		 */
		public static final String[] ALL = { MESSAGE_ID, TITLE, CONTENT, CREATE_TIME, RECIPIENT_DATA };
	}

	/**
	 * A single message outbox recipient.
	 * 
	 */
	public static class OutboxMessageRecipient {

		/**
		 * Recipient keys; no ALL array is provided for them.
		 */
		public static final String USER_ID = "userId";
		public static final String FIRST_NAME = "firstName";
		public static final String LAST_NAME = "lastName";
		public static final String IMAGE_URL = "imageUrl";
		public static final String ANSWERABLE = "answerable";
	}

	/**
	 * Album object.
	 * 
	 */
	public static class Album {

		public static final String ALBUM_ID = "albumId";
		public static final String NAME = "name";
		public static final String CREATE_TIME = "createTime";
		/**
		 * IMAGE_SMALL here is imageSmall, a different string from Images.SMALL, so the Images size
		 * keys do not apply to albums.
		 */
		public static final String IMAGE_SMALL = "imageSmall";
		public static final String PHOTO_COUNT = "photoCount";
		public static final String URL = "url";
		public static final String IS_MOBILE = "isMobile";

		/**
		 * All seven album keys in declaration order.
		 */
		public static final String[] ALL = { ALBUM_ID, NAME, CREATE_TIME, IMAGE_SMALL, PHOTO_COUNT, URL,
				IS_MOBILE };
	}

	/**
	 * Photo object.
	 * 
	 */
	public static class Photo {

		public static final String ALBUM_ID = "albumId";
		public static final String PHOTO_ID = "photoId";
		/**
		 * Each image size is its own top-level key here rather than an entry in a nested images
		 * object keyed by Images sizes.
		 */
		public static final String IMAGE_BIG = "imageBig";
		public static final String IMAGE_MEDIUM = "imageMedium";
		public static final String IMAGE_SMALL = "imageSmall";
		public static final String TITLE = "title";
		public static final String URL = "url";

		/**
		 * All seven photo keys, ordered with the three image keys first, unlike the declarations.
		 */
		public static final String[] ALL = { IMAGE_BIG, IMAGE_MEDIUM, IMAGE_SMALL, TITLE, ALBUM_ID,
				PHOTO_ID, URL };
	}

	/**
	 * Tagged photo object.
	 * 
	 */
	public static class PhotoTag extends Photo {

		/**
		 * Extra keys a tagged photo adds to the inherited Photo keys, naming the album, its owner
		 * and the user who tagged it.
		 */
		public static final String ALBUM_NAME = "albumName";
		public static final String ALBUM_OWNER_ID = "albumOwnerId";
		public static final String OWNER_FIRST_NAME = "ownerFirstName";
		public static final String OWNER_LAST_NAME = "ownerLastName";
		public static final String TAGGER_USER_ID = "taggerUserId";
		public static final String TAGGER_FIRST_NAME = "taggerFirstName";
		public static final String TAGGER_LAST_NAME = "taggerLastName";

		/**
		 * Repeats Photo.ALL in the same order and appends the seven tag keys, 14 in all; it hides
		 * Photo.ALL, so a key added to Photo must also be added here.
		 */
		public static final String[] ALL = { IMAGE_BIG, IMAGE_MEDIUM, IMAGE_SMALL, TITLE, ALBUM_ID,
				PHOTO_ID, URL, ALBUM_NAME, ALBUM_OWNER_ID, OWNER_FIRST_NAME,
				OWNER_LAST_NAME, TAGGER_USER_ID, TAGGER_FIRST_NAME, TAGGER_LAST_NAME };
	}

	/**
	 * The comments of a commented item.
	 * 
	 */
	public static class CommentItem {

		/**
		 * COMMENTS is the array key Comments.toString reads for each commented item.
		 */
		public static final String COMMENTS = "comments";
		public static final String COUNT = "count";
	}

	/**
	 * An actual comment item in the comments-section.
	 * 
	 */
	public static class CommentItemData {

		public static final String PARENT_AUTHOR_KEY = "parentAuthorKey";
		public static final String KEY = "key";
		/**
		 * AUTHOR_NAME and COMMENT_TEXT are the two keys Comments.toString prints for each comment.
		 */
		public static final String COMMENT_TEXT = "commentText";
		public static final String COMMENT_DATE = "commentDate";
		public static final String COMMENTED_KEY = "commentedKey";
		public static final String AUTHOR_NAME = "authorName";
		public static final String AUTHOR_IMAGE = "authorImage";
		public static final String AUTHOR_KEY = "authorKey";
		public static final String DELETABLE = "deletable";
	}
	
	/**
	 * A Newsfeed item.
	 * 
	 */
	public static class FeedItemData {

		// status update
		public static final String ID = "id";
		public static final String NAME = "name";
		public static final String NOTICE = "notice";

		// gadget message
		public static final String TEXT = "text";
		public static final String GADGET_ID = "gadgetId";
		public static final String GADGET_NAME = "gadgetName";
		public static final String GADGET_ICON = "gadgetIcon";

		// gadget install
		public static final String TITLE = "title";
		public static final String THUMBNAIL = "thumbnail";

		// photo new
		public static final String ALBUM_NAME = "albumName";
		/**
		 * IMAGE_SMALL, IMAGE_MEDIUM and IMAGE_BIG hold the same strings as in Photo, so new-photo
		 * data and photo objects share their image keys.
		 */
		public static final String IMAGE_SMALL = "imageSmall";
		public static final String ALBUM_ID = "albumId";
		public static final String ALBUM_OWNER_ID = "albumOwnerId";
		public static final String PHOTO_ID = "photoId";
		public static final String IMAGE_MEDIUM = "imageMedium";
		public static final String IMAGE_BIG = "imageBig";
		public static final String PHOTO_CAPTION = "photoCaption";

		// SUGGEST_NEW
		public static final String URL = "url";
		public static final String DESCRIPTION = "description";
		public static final String PROVIDER = "provider";

		// tweet
		public static final String TWEET = "tweet";
		public static final String SHOUT = "shout";
	}
	
	/**
	 * Keys of the envelope around each feed item, plus the type names and numeric source codes its
	 * fields are compared with.
	 */
	public static class FeedItem {

		public static final String TYPE = "type";
		/**
		 * The version field is stored under the one-letter key v, so the constant name and the
		 * JSON key differ.
		 */
		public static final String VERSION = "v";
		public static final String DATE_CREATED = "dateCreated";
		public static final String SENDER_ID = "senderId";
		public static final String SENDER_NAME = "senderName";
		public static final String SENDER_KEY = "senderKey";
		public static final String SENDER_IMAGE_SMALL = "senderImageSmall";
		public static final String TO = "to";
		public static final String KEY = "key";
		public static final String SOURCE = "source";
		public static final String ITEM_GUID = "itemGuid";
		public static final String IS_OWNER = "isOwner";
		public static final String ITEM_ID = "itemId";
		public static final String EX_SENDER = "exSender";
		public static final String PERSISTENT = "persistent";
		public static final String DATA = "data";

		/**
		 * Type values are upper-case names, distinct in style from the camel-case field keys above
		 * them.
		 */
		public static final String TYPE_STATUS_UPDATE = "STATUS_UPDATE";
		public static final String TYPE_GADGET_MESSAGE = "GADGET_MESSAGE";
		public static final String TYPE_GADGET_INSTALL = "GADGET_INSTALL";
		public static final String TYPE_FRIEND_NEW_NOBLE_PROFILE = "FRIEND_NEW_NOBLE_PROFILE";
		public static final String TYPE_FRIEND_NEW = "FRIEND_NEW";
		public static final String TYPE_PHOTO_NEW = "PHOTO_NEW";
		public static final String TYPE_SUGGEST_NEW = "SUGGEST_NEW";
		
		/**
		 * Source codes are ints, not strings: the plain sources run from 0 to 5 and the SMS
		 * variants from 100 to 104, so a test such as source >= 100 separates the SMS codes from
		 * the others.
		 */
		public static final int SOURCE_VZ = 0;
		public static final int SOURCE_TWITTER = 1;
		public static final int SOURCE_IPHONE = 2;
		public static final int SOURCE_ANDROID = 3;
		public static final int SOURCE_NOKIA_WIDGET = 4;
		public static final int SOURCE_MOBILE_PORTAL = 5;
		public static final int SOURCE_SMS_DEFAULT = 100;
		public static final int SOURCE_SMS_VODAFONE = 101;
		public static final int SOURCE_SMS_TMOBILE = 102;
		public static final int SOURCE_SMS_EPLUS = 103;
		public static final int SOURCE_SMS_O2 = 104;

	}
	
	/**
	 * DISPLAY and PRIVACY name the two nested objects that Feed.getDisplaySettings and
	 * Feed.getPrivacySettings fetch; the prefixed constants are grouped under them by name.
	 */
	public static class FeedSettings {

		public static final String DISPLAY = "display";
		public static final String DISPLAY_SHOUT_ENABLED = "shoutEnabled";
		public static final String DISPLAY_TYPES = "types";
		public static final String DISPLAY_LAST_SHOUT = "lastShout";

		public static final String PRIVACY = "privacy";
		public static final String PRIVACY_IR = "ir";
	}
	
	/**
	 * Mapping names are written in snake case, unlike the camel-case field keys, and nothing else
	 * in this class refers to them.
	 */
	public static class Mappings {
		public static final String FEED_COMMENTS_FETCH_BULK = "feed_comments_fetch_bulk";
		public static final String FEED_COMMENTS_FETCH = "feed_comments_fetch";
		public static final String FEED_COMMENTS_CREATE = "feed_comments_create";
		public static final String EVENTS_COMMENTS_FETCH = "events_comments_fetch";
		public static final String EVENTS_COMMENTS_CREATE = "events_comments_create";
		public static final String COMMENT_DELETE = "comment_delete";
		public static final String COMMENT_ACCUSE = "comment_accuse";
		
		public static final String FEED_CREATE = "feed_create";
		public static final String BOARD = "board";
		public static final String RATING_PHOTO = "rating_photo";
		public static final String RATING_PHOTO_CREATE = "rating_photo_create";
	}	
}
